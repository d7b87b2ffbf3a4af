package alrorio.engine;

public class GmMath
{
  /**
   * Entries in tenths of a degree: 3600 per full turn.
   */
  private static final int SINT_NUM = 3600;               // For speed-optimized 1/10 degree accuracy
  public static final float PI = (float) Math.PI;
  public static final float TWOPI = PI * 2;
  public static final float HALFPI = PI / 2;

  public static final float DEG2RAD = TWOPI / 360.0f;
  public static final float RAD2DEG = 360.0f / TWOPI;

  private static final int SINCOS_NUM = 360;

  private static final int SINCOS_BIAS = 90;                      // Starter value

  private static final float mMatIdt[] =
      {
          1.0f, 0.0f, 0.0f, 0.0f,
          0.0f, 1.0f, 0.0f, 0.0f,
          0.0f, 0.0f, 1.0f, 0.0f,
          0.0f, 0.0f, 0.0f, 1.0f
      };


  /**
   * 360 entries, one per degree, read with linear interpolation.
   */
  private static float mSincos[] = new float[SINCOS_NUM];         // rad = x / 360.0f * 2 * (f)PI;
  private static float mSinT[] = new float[SINT_NUM];         // rad = x / (float)SINT_NUM * 2 * (f)PI;


  public static void matrixIdentity(float m[], int offset)      // Set transform matrix = identity
  {
    for (int i = 0; i < 16; i++)
      m[offset + i] = mMatIdt[i];
  }

  public static void matrixSetTranslate2D(float m[], int offset, float posX, float posY)     // Set transform matrix = mIdt and translate 2D
  {
    for (int i = 0; i < 16; i++)
      m[offset + i] = mMatIdt[i];
    m[offset + 12] = posX;
    m[offset + 13] = posY;
  }

  public static void matrixSetScale2D(float m[], int offset, float scaleX, float scaleY)     // Set transform matrix = mIdt and scale 2D
  {
    for (int i = 0; i < 16; i++)
      m[offset + i] = mMatIdt[i];
    m[offset + 0] = scaleX;
    m[offset + 5] = scaleY;
  }

  public static void matrixSetTransScaleTrans2D(float m[], int offset, float preTrX, float preTrY, float scaleX, float scaleY,
                                                float postTrX, float postTrY)       // Set matrix: Trans(x) * Scale(y) * Trans(z)
  {
    for (int i = 0; i < 16; i++)
      m[offset + i] = mMatIdt[i];
    m[offset + 0] = scaleX;
    m[offset + 5] = scaleY;
    m[offset + 12] = preTrX * scaleX + postTrX;
    m[offset + 13] = preTrY * scaleY + postTrY;
  }

  /**
   * Column-major 4x4 as used by OpenGL; indices 12 and 13 hold the 2D translation.
   */
  public static void matrixSetPtScaleRotateTranslate2D(float m[], int offset, float ptx, float pty, float scaleX, float scaleY,
                                                       float angle, float posX, float posY)
  {
    // m = mTr * mR * ([-ptx -pty]).
    // NOTE: all vectors - column, matrix transformation - premultiplication
    // 2D transform matrix:
    //	arii
    //  arij
    //  0001,
    // where i - unit, for trnasform matrix
    // r - rotation matrix
    // a - scale
    // ii - translation 2d vector
    // ij - 0
    // j - unit

    for (int i = 2; i < 16; i++)
      m[offset + i] = mMatIdt[i];

    float co = (float) Math.cos(DEG2RAD * angle);
    float si = (float) Math.sin(DEG2RAD * angle);
    m[offset + 0] = scaleX * co;
    m[offset + 1] = scaleX * si;
    m[offset + 4] = -scaleY * si;
    m[offset + 5] = scaleY * co;

    // Set half-translate part
    m[offset + 12] = m[offset + 0] * ptx + m[offset + 4] * pty + posX;
    m[offset + 13] = m[offset + 1] * ptx + m[offset + 5] * pty + posY;
  }


  public static void matrixSetPtRotateScaleTranslate2D(float m[], int offset, float ptx, float pty, float scaleX, float scaleY,
                                                       float sizeX, float sizeY, float angle, float posX, float posY)
  {
    // m = mTr * mS * mS * mR * ([-ptx * sz.x -pty * sz.y]).
    for (int i = 2; i < 16; i++)
      m[offset + i] = mMatIdt[i];

    float co = (float) Math.cos(DEG2RAD * angle);
    float si = (float) Math.sin(DEG2RAD * angle);
    m[offset + 0] = sizeX * scaleX * co;
    m[offset + 1] = scaleX * sizeY * si;
    m[offset + 4] = -sizeX * scaleY * si;
    m[offset + 5] = scaleY * sizeY * co;

    // Set half-translate part
    m[offset + 12] = m[offset + 0] * ptx + m[offset + 4] * pty + posX;
    m[offset + 13] = m[offset + 1] * ptx + m[offset + 5] * pty + posY;
  }

  public static void initSincos()                  // Creates sin and cos lookup tables (full tables)
  {
    int i;
    double angle;

    // Sin table for integer angles (1/10 degree accuracy)
    for (i = 0; i < SINT_NUM; i++)
    {
      angle = i / (double) SINT_NUM * TWOPI;
      mSinT[i] = (float) Math.sin(angle);
    }

    // Sin table for interpolated lookup (1 degree accuracy)
    for (i = 0; i < SINCOS_NUM; i++)
    {
      angle = i / (double) SINCOS_NUM * TWOPI;
      mSincos[i] = (float) Math.sin(angle);
    }
  }


  public static float sin(float rad)        // Linear-optimized sin function
  {
    float angleTurn = rad / TWOPI;

    // Wraps any angle, negative ones too, into [0, 1) turns.
    if (angleTurn < 0.0f || angleTurn >= 1.0f) angleTurn = angleTurn - (float) Math.floor(angleTurn);

    angleTurn *= SINCOS_NUM;
    int lval = ((int) angleTurn) % SINCOS_NUM;
    // 359 wraps to entry 0. Example: PI/4 gives 45.0, so entry 45 with weight 0.
    int rval = (lval + 1) % SINCOS_NUM;
    float lin = angleTurn - (int) angleTurn;
    return (1.0f - lin) * mSincos[lval] + mSincos[rval] * lin;
  }

  public static float cos(float rad)        // Linear-optimized cos function
  {
    return sin(HALFPI + rad);
  }


  public static float sinT(int angleTenths)     // Sin function, accurate to 1/10 degree
  {
    // Angle in tenths of a degree; the added 3600 keeps values down to -3600 in range.
    return mSinT[(angleTenths + SINT_NUM) % SINT_NUM];
  }

  public static float cosT(int angleTenths)     // Cos function, accurate to 1/10 degree
  {
    // Adds 900 tenths (90 degrees). Example: cosT(0) reads entry 900, sin 90 = 1.
    return mSinT[(angleTenths + SINT_NUM + 90 * 10) % SINT_NUM];
  }


  public static float calcDistToSegment(float ptx, float pty, float p1x, float p1y, float p2x, float p2y)
  {
    // Vectors
    float X1 = ptx - p1x, Y1 = pty - p1y;
    float X2 = p2x - ptx, Y2 = p2y - pty;
    float X3 = p2x - p1x, Y3 = p2y - p1y;

    // Dots
    float t1 = X3 * X1 + Y3 * Y1;
    float t2 = X3 * X2 + Y3 * Y2;

    // Lengths
    float l1 = (float) Math.sqrt(X1 * X1 + Y1 * Y1);

    float res;
    // Both dots positive means the projection lies strictly between the end points. A point on p1,
    // or a zero-length segment, gives a dot of 0 and takes the end-point branch, so the division
    // never sees a zero length.
    if (t2 > 0 && t1 > 0)
    {
      // Specify angle of vector and line
      float cosAngle = (float) (t1 / (Math.sqrt(X3 * X3 + Y3 * Y3) * l1));
      float sinAngle = (float) Math.sqrt(Math.max(0.0, 1.0 - cosAngle * cosAngle));
      // |p - p1| times sin of the angle to the segment.
      res = l1 * sinAngle;                            // Distance from vector to line
    } else
    {
      // Projection falls outside the segment: distance to the nearest end point
      float l2 = (float) Math.sqrt(X2 * X2 + Y2 * Y2);
      res = Math.min(l1, l2);
    }

    return res;
  }


  public static int findPo2(float value)            // Define power of two
  {
    // 1.442695 is 1/ln 2, turning ln into log2. Example: 100 gives 6.64, rounded up to 7, so the
    // result is 128.
    int res = (int) Math.ceil(Math.log(value) * 1.442695);
    return 1 << res;
  }

  public static boolean isPo2(int value)                        // Check if number po2
  {
    // Only bits 0..11 are counted, so the answer holds for values up to 4095.
    int cntOnes = (
                           ((value >> 0) & 1) +
                           ((value >> 1) & 1) +
                           ((value >> 2) & 1) +
                           ((value >> 3) & 1) +
                           ((value >> 4) & 1) +
                           ((value >> 5) & 1) +
                           ((value >> 6) & 1) +
                           ((value >> 7) & 1) +
                           ((value >> 8) & 1) +
                           ((value >> 9) & 1) +
                           ((value >> 10) & 1) +
                           ((value >> 11) & 1)
    );

    return cntOnes == 1;
  }


  // Other

  public static int randInt(int valueNotIncluded)           // Random integer function (works with 12-bit, maximum 4095)
  {
    // A value of 0 throws ArithmeticException from the modulo.
    return ((int) (Math.random() * 4096)) % (valueNotIncluded);
  }
}
