package alrorio.engine;

public class GmPsys extends GmMassObj {
	public int cfgType = TYPE_SPRAY;
	public float cfgEmitterX = 0, cfgEmitterY = 0, cfgEmitterRad = 0;
	public float cfgInitSpeed = 0, cfgAccel = 0, cfgTurnSpeed = 0;
	public float cfgForceX = 0, cfgForceY = 0;
	public float cfgWindX = 0, cfgWindY = 0;
	public float cfgMaxLifeTime = 1;
	public boolean cfgRepetitive = true, cfgProgressive = false;
	public float[] psLifeTime = null, psLifeTotal = null;
	public float[] psSpeedX = null, psSpeedY = null;
	public float[] psDeadTime = null;// for progressive births
	private boolean mDead = true, mStopped = true;

	public static final int TYPE_SPRAY = 0, TYPE_ELLIPSE = 1;

	public void init(int objCount) {
		super.init(objCount);
		this.psLifeTime = new float[mObjCnt];
		this.psLifeTotal = new float[mObjCnt];
		this.psSpeedX = new float[mObjCnt];
		this.psSpeedY = new float[mObjCnt];
		this.psDeadTime = new float[mObjCnt];
	}

	public void start() {
		for (int i = 0; i < mObjCnt; i++) {
			if (this.cfgProgressive) {
				//for progressive created particles, only the first is instantly born, the next has predefined birth time ...
				this.psDeadTime[i] = (float) i / mObjCnt * this.cfgMaxLifeTime;
				if (i > 0) {
					this.psLifeTime[i] = 0;
				} else {
					this.born(i);
				}
			} else {
				this.born(i);
			}
		}
		this.mDead = false;
		this.mStopped = false;
		//immediately apply changes ...
		this.process(0, true);
	}

	public void stop() {
		this.mStopped = true;
	}

	public boolean isDead() {
		return this.mDead;
	}

	public void process(float dt, boolean doApply) {
		// Only living particles clear this flag. Particles still waiting out their birth delay do
		// not keep the system alive.
		this.mDead = true;
		for (int i = 0; i < mObjCnt; i++) {
			if (this.psDeadTime[i] > 0) {
				this.psDeadTime[i] -= dt;
				// a delayed particle is born once its delay has run out, repetitive or not
				if (this.psDeadTime[i] <= 0 && !this.mStopped) {
					this.born(i);
				}
				this.visible[i] = false;
			} else {
				//handle births ...
				if (this.psLifeTime[i] <= 0) {
					this.visible[i] = false;
					if (this.cfgRepetitive && !this.mStopped) {
						this.born(i);
					} else {
						continue;
					}
				}
				//now handle life balance ...
				this.mDead = false;
				this.visible[i] = true;
				//now handle movement forces
				//first - add accel force to speed vector
				float len = (float) Math.sqrt(psSpeedX[i] * psSpeedX[i] + psSpeedY[i] * psSpeedY[i]);
				//a resting particle has no direction to accelerate along
				float xn = len > 0 ? psSpeedX[i] / len : 0;
				float yn = len > 0 ? psSpeedY[i] / len : 0;
				psSpeedX[i] += (cfgAccel * xn + cfgForceX) * dt;
				psSpeedY[i] += (cfgAccel * yn + cfgForceY) * dt;
				//finally move it ...
				this.posX[i] += (psSpeedX[i] + cfgWindX) * dt;
				this.posY[i] += (psSpeedY[i] + cfgWindY) * dt;
				// Spin rate depends on the index: i%5/4f gives a factor from 0.5 to 1.5, and even
				// indices turn opposite to odd ones. For example, i=3 gives 1.25 times
				// cfgTurnSpeed, positive.
				float rot = this.cfgTurnSpeed * (0.5f + i % 5 / 4f) * ((i % 2) * 2 - 1);
				this.rotZ[i] += rot * dt;
				//lower life ...
				//mark as dead if really dead ...
				this.psLifeTime[i] -= dt;
				// Clamp at zero so the next pass sees the particle as dead and, if allowed,
				// reborn.
				if (psLifeTime[i] < 0) {
					psLifeTime[i] = 0;
				}
			}
		}
		// Only draw mode 1 pushes buffers.
		switch (mDrawMode) {
			case Gmf.DM_FULL:
				this.applyBuffers(true, true, true);
				break;
		}
	}

	private void born(int i) {
		switch (this.cfgType) {
			case TYPE_SPRAY:
				// Lifetime falls between 10% and 100% of cfgMaxLifeTime.
				this.psLifeTime[i] = cfgMaxLifeTime * (0.1f + (float) Math.random() * 0.9f);
				this.psLifeTotal[i] = this.psLifeTime[i];
				float r = (float) Math.random() * this.cfgEmitterRad;
				this.posX[i] = this.cfgEmitterX + GmMath.sin(i) * r;
				this.posY[i] = this.cfgEmitterY + GmMath.cos(i) * r;
				this.rotZ[i] = this.cfgTurnSpeed * (0.5f + i % 5 / 4f) * ((i % 2) * 2 - 1);
				// mFramesTotal must be positive or the modulo throws.
				this.frameIndex[i] = (int) (Math.random() * 4096) % this.mFramesTotal;
				this.scaleX[i] = 1;
				this.scaleY[i] = 1;
				this.color[i * 4 + 0] = this.color[i * 4 + 1] = this.color[i * 4 + 2] = this.color[i * 4 + 3] = 1;
				this.psSpeedX[i] = this.cfgInitSpeed * GmMath.sin(i);
				this.psSpeedY[i] = this.cfgInitSpeed * GmMath.cos(i);
				this.visible[i] = true;
				break;
		}
	}
}
