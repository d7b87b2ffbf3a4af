/*
 * Loads sprites, buttons and texts from an XML layout into per-kind arrays, records a draw order,
 * and turns touches and button releases into queued messages for the subclass. load() builds
 * everything, calls afterContLoad() and then sets mContLoaded; init() waits on that flag. Each
 * frame, handleBase() takes input and queues BUTTON_DOWN messages, processBase() advances buttons,
 * queues BUTTON_UP, dispatches the queue to handle() and then calls process(), and draw() renders
 * in the recorded order. The Sprites array holds engine sprite ids, so every sprite call goes
 * through Gm.sprite. done() releases what load created.
 */
package alrorio.engine;

import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

import alrorio.egggz.Hub;

public abstract class BaseGameLevel
{
	/**
	 * Volatile, so a thread spinning in init() sees the write made at the end of load().
	 */
	protected volatile boolean mContLoaded = false;
	
	/**
	 * A fixed pool of six message objects that is reused each frame; at most six GUI messages can
	 * be queued between two dispatches.
	 */
	private GameThread.ControlMessage[] mEvents = new GameThread.ControlMessage[] {new GameThread.ControlMessage(), new GameThread.ControlMessage(),
																																					new GameThread.ControlMessage(), new GameThread.ControlMessage(),
																																					new GameThread.ControlMessage(), new GameThread.ControlMessage()};
	/**
	 * The number of queued messages in mEvents, from 0 to 6; dispatchAllGuiMessages() resets it to
	 * 0.
	 */
	private int mEventsIterator = 0;
	public boolean isRecieverOfExternalMessages = true;
	protected GuiElement[] Gui = null;
	protected int[] Sprites = null;
	protected TextGL[] Texts = null;
	/**
	 * Each entry is an ETYPE_* tag plus the element's index in its own array, e.g. ETYPE_TEXT + 2
	 * = 0x20002.
	 */
	private int[] mDrawOrderArray = null;
	private Lock mLoadlock = new ReentrantLock();
	private int mSprIdx = 0;
	private int mGuiIdx = 0;
	private int mTxtIdx = 0;
	/**
	 * The count of valid entries in mDrawOrderArray; draw() and bringToFront() read only this
	 * many.
	 */
	private int mDrwOrderIdx = 0;
	
	public BaseGameLevel()
	{
		// An empty array lets the GUI loops in handleBase() and processBase() run with no buttons
		// before any load.
		Gui = new GuiElement[0];
	}
	
	/**
	 * Both load overloads call this after every element is built and before mContLoaded becomes
	 * true, so it can read Sprites, Gui and Texts.
	 */
	public abstract void afterContLoad();
	public void loadData(Object load_data) {};
	public Object getSaveData() {return null;};
  
  public void init()
  {
  	// Polls in steps of Hub.TouchSleepInterval until load() finishes; an interrupt is printed and
  	// the wait goes on.
  	while (!mContLoaded)
		{
			try
			{
				Thread.sleep(Hub.TouchSleepInterval);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
  }
  
  private void addMessage(int msg, int num)
  {
  	// Drops the message once all six slots are full, with no error.
  	if (mEventsIterator > mEvents.length-1) return;
  	// Overwrites a pooled object, so a handler must not keep a message past the handle() call that
  	// received it.
  	mEvents[mEventsIterator].val0 = num;
		mEvents[mEventsIterator].message = msg;
		mEventsIterator++;
  }
  
  private void clearMessages()
  {
  	mEventsIterator = 0;
  }
  
  public boolean handleBase(GameThread.ControlMessage msg)
  {
  	// Only TOUCH_DOWN is tested against the GUI, and the BUTTON_DOWN messages it queues are sent
  	// later from processBase(), not here; the raw message always reaches handle().
  	if (msg.message == Vals.TOUCH_DOWN)
	  for (int n = 0; n < Gui.length; n++)
	  {
  		if (Gui[n].update(msg))
  		{
  			addMessage(Vals.BUTTON_DOWN, n);
  		}
    }
  	
  	return handle(msg);
  }
  
  public abstract boolean handle(GameThread.ControlMessage msg);
  
  public void setAllGuiEnabled(boolean enabled)
  {
  	for (int n = 0; n < Gui.length; n++)
	  {
  		Gui[n].setEnabled(enabled);
    }
  }
  
  public void dispatchAllGuiMessages()
  {
  	// Sends queued messages in the order they were added, BUTTON_DOWN from input before BUTTON_UP
  	// from this frame's processing.
  	for (int n = 0; n < mEventsIterator; n++)
  	{
  		handle(mEvents[n]);
  	}
  	clearMessages();
  }
  
  public void processBase(float timeQuant)
  {
  	// With no GUI elements, the queue is not dispatched and only process() runs.
  	if (Gui.length > 0)
  	{
	  	for (int n = 0; n < Gui.length; n++)
			{
				GuiElement ge = Gui[n];
				 if (ge instanceof GuiButton)
				 {
					 ((GuiButton)ge).process(timeQuant);
					 // A just-released button queues BUTTON_UP with its Gui index as val0, the
					 // same numbering BUTTON_DOWN uses.
					 if (((GuiButton)ge).isJustUnpressed())
					 {
					 	addMessage(Vals.BUTTON_UP, n);
					 }
				 }
		  }
	  	// Runs before process(), so the subclass sees this frame's button messages first.
	  	dispatchAllGuiMessages();
  	}
  	process(timeQuant);
	}
	
	public abstract void process(float timeQuant);
	
	public void processSprites(float timeQuant)
	{
		for (int n = 0; n < Sprites.length; n++)
		{
			Gm.sprite.process(Sprites[n], timeQuant);
		}
	}
	
	public void draw()
	{
		int n = 0;
		int type = 0;
		// Later entries are drawn after earlier ones; an entry whose type matches no case is
		// skipped.
		for (int i = 0; i < mDrwOrderIdx; i++)
		{
			// low 16 bits hold the element index, the rest its type
			n = mDrawOrderArray[i] & 0xFFFF;
			// Clearing the low 16 bits leaves just the tag, e.g. 0x30001 gives 0x30000, which is
			// ETYPE_GUIELEM.
			type = mDrawOrderArray[i] & ~0xFFFF;
			
			switch (type)
			{
			  case ETYPE_SPRITE:
			  	Gm.sprite.draw(Sprites[n]);
				  break;
			  case ETYPE_TEXT:
			  	Texts[n].draw();
				  break;
			  case ETYPE_GUIELEM:
			  	Gui[n].draw();
				  break;
			}
		}
	}
	
	/**
	 * Returns def for null, empty or unparsable text; "12px" gives def.
	 */
	private int intFromStr(String v, int def)
	{
		int ret = def;
		if (v == null ||
			  v.length() == 0) return ret;
		try
		{
			ret = Integer.parseInt(v);
		}
		catch (Exception e) {}
		return ret;
	}

	/**
	 * Parses base 16 into a long so that eight-digit ARGB values like "FF8000C0" (4286578880) fit;
	 * a "0x" prefix fails and gives def.
	 */
	private long hexIntFromStr(String v, long def)
	{
		long ret = def;
		if (v == null ||
			  v.length() == 0) return ret;
		try
		{
			ret = Long.parseLong(v, 16);
		}
		catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Returns def for null, empty or unparsable text.
	 */
	private float floatFromStr(String v, float def)
	{
		float ret = def;
		if (v == null ||
			  v.length() == 0) return ret;
		try
		{
			ret = Float.parseFloat(v);
		}
		catch (Exception e) {}
		return ret;
	}
	
	private void recreateObjArrays(NodeList lst)
	{
		//at first - detect actual nodeCount
		int spritesNum = 0;
		int guiNum = 0;
		int txtNum = 0;
		// These counts must match the tests in loadFromElement(): every sprite and text, but a
		// button only when its path is non-empty. Otherwise the fill indices would run past the
		// arrays.
		for (int n = 0; n < lst.getLength(); n++)
		{
			Node node = lst.item(n);
			// Whitespace and comment nodes among the children are not elements and are not
			// counted.
			if (!(node instanceof Element)) continue;
			Element el = (Element)lst.item(n);
			if (el.getNodeName().equals("sprite"))
			{
				spritesNum++;
			}
			else
			{
				if (el.getNodeName().equals("button") && el.getAttribute("path").length() > 0) guiNum++;
				if (el.getNodeName().equals("text")) txtNum++;
			}
		}
		Sprites = new int[spritesNum];
		// -1 marks a slot that a partial load skips; kill ignores it.
		Arrays.fill(Sprites, -1);
		Texts = new TextGL[txtNum];
		Gui = new GuiElement[guiNum];
		// One draw-order slot for each element that loadFromElement() can return a nonzero tag
		// for.
		mDrawOrderArray = new int[spritesNum + txtNum + guiNum];
		
		//set indices to 0;
		mSprIdx = 0;
		mGuiIdx = 0;
		mTxtIdx = 0;
		mDrwOrderIdx = 0;
		
	}
	
	public void load(String file_name) throws XmlPullParserException
	{
		Log.w("GAME_SPRITES", "before Load: total sprites = " + Gm.sprite.getSpritesNum());
		
		// The lock covers parsing, building, afterContLoad() and setting the flag, and finally
		// releases it even if getXml() or an element throws.
		mLoadlock.lock();
		try
		{
			Document doc = Utils.getXml(file_name);
			
			NodeList lst = doc.getDocumentElement().getChildNodes();
			
			recreateObjArrays(lst);
			for (int n = 0; n < lst.getLength(); n++)
			{
				Node node = lst.item(n);
				if (!(node instanceof Element)) continue;
				Element el = (Element)lst.item(n);
				// The result is 0 for tags this class does not handle and for buttons with an
				// empty path; those get no draw-order entry.
				int elType = loadFromElement(el);
				if (elType != 0)
				{
					mDrawOrderArray[mDrwOrderIdx] = elType;
					mDrwOrderIdx++;
				}
			}
			
			afterContLoad();
			mContLoaded = true;
		}
		finally
		{
			mLoadlock.unlock();
		}
		
		// Runs after the lock is released.
		System.gc();
	}
	
	public void load(String file_name, int[] pics_to_load) throws XmlPullParserException
	{
		// Sorts the caller's array in place, so a single cursor i can walk it in step with n.
		Arrays.sort(pics_to_load);
		Document doc = Utils.getXml(file_name);
		
		NodeList lst = doc.getDocumentElement().getChildNodes();
		recreateObjArrays(lst);
		int i = 0;
		for (int n = 0; n < lst.getLength(); n++)
		{
			Node node = lst.item(n);
			if (!(node instanceof Element)) continue;
			Element el = (Element)lst.item(n);
			// Indices count every child node, including whitespace text nodes. For {5,1} sorted to
			// {1,5}, elements at child positions 1 and 5 load. An index that names a non-element
			// node is never consumed, so the indices after it never match.
			if (i < pics_to_load.length && pics_to_load[i] == n)
			{
				// No draw-order entries are recorded here, so draw() shows nothing loaded by this
				// overload. Skipped elements leave their array slots at -1 or null.
				loadFromElement(el);
				i++;
			}
			
		}
		afterContLoad();
		mContLoaded = true;
		System.gc();
	}
	
	/**
	 * A mode's position in these arrays is the number stored for it: "BM_ADD" becomes 1. A missing
	 * or unknown string becomes 0.
	 */
	public static final String ESpriteModesStrings[] = new String[] {"BM_COPY", "BM_ADD", "BM_MODULATE", "BM_ALPHA"};
	public static final String EFilterStrings[] = new String[] {"FLT_POINT", "FLT_LINEAR", "FLT_LINEAR_FORCED"};
	
	/**
	 * Tags sit at bit 16 and above, and ETYPE_GUIELEM (0x30000) combines the other two bits.
	 * Indices must stay below 65536 or they spill into the tag bits.
	 */
	public static final int ETYPE_SPRITE = 1 << 16;
	public static final int ETYPE_TEXT = 1 << 17;
	public static final int ETYPE_GUIELEM = 3 << 16;
	
	public int loadFromElement(Element el) throws XmlPullParserException
	{
			int ret = 0;
			// Other tag names return 0 before any attribute is read.
			if (!(el.getTagName().equals("sprite") || el.getTagName().equals("button") || el.getTagName().equals("text"))) return 0;
			String src = el.getAttribute("path");
			// Missing attributes give defaults: one frame, position and pivot 0, scale 1, and w or
			// h of -1, which means keep the size.
			int framesPerLine = intFromStr(el.getAttribute("frames_per_line"), 1);
			int totalFrames = intFromStr(el.getAttribute("frames_total"), 1);
			int posx = intFromStr(el.getAttribute("pos_x"), 0);
			int posy = intFromStr(el.getAttribute("pos_y"), 0);
			int pivx = intFromStr(el.getAttribute("pivot_x"), 0);
			int pivy = intFromStr(el.getAttribute("pivot_y"), 0);
			float scalex = floatFromStr(el.getAttribute("scale_x"), 1);
			float scaley = floatFromStr(el.getAttribute("scale_y"), 1);
			int w = intFromStr(el.getAttribute("w"), -1);
			int h = intFromStr(el.getAttribute("h"), -1);
			int drawMode = Gmf.DM_SIMPLE;
			if (el.getAttribute("draw_mode").equals("DM_FULL")) drawMode = Gmf.DM_FULL;
			boolean center_pivot = false;
			if (el.getAttribute("center_pivot").equals("true")) center_pivot = true;
			
			// Sprites and buttons read four values from this array, so texture_location must give
			// at least four numbers.
			int[] texLoc = Utils.stringToIntArray(el.getAttribute("texture_location"));
			boolean unPremultAlpha = false;
			if (el.getAttribute("unpremult_alpha").length() != 0 &&
					el.getAttribute("unpremult_alpha").equals("true"))
			{
				unPremultAlpha = true;
			}
			// The default -1 has every bit set, so each channel becomes 255/255 = 1.0. For
			// "80FF0000", A = 128/255 ≈ 0.502, R = 1 and G = B = 0.
			long color = -1;
			if (el.getAttribute("color") != null) color = hexIntFromStr(el.getAttribute("color"), -1);
			int spid = -1;
			if (el.getTagName().equals("sprite") || (el.getTagName().equals("button") && src.length() > 0))
			{
				spid = Gm.sprite.create();
				int texId = Gm.texManager.loadTexture(src, unPremultAlpha);
				Gm.sprite.setTexture(spid, texId, texLoc[0], texLoc[1], texLoc[2], texLoc[3], totalFrames, framesPerLine);
				Gm.texManager.releaseTexture(texId);
				Gm.sprite.colorA[spid] = ((color >> 24) & 0xFF)/255.0f;
				Gm.sprite.colorR[spid] = ((color >> 16) & 0xFF)/255.0f;
				Gm.sprite.colorG[spid] = ((color >> 8) & 0xFF)/255.0f;
				Gm.sprite.colorB[spid] = ((color >> 0) & 0xFF)/255.0f;
				Gm.sprite.posX[spid] = posx;
				Gm.sprite.posY[spid] = posy;
				Gm.sprite.pivotX[spid] = pivx;
				Gm.sprite.pivotY[spid] = pivy;
				Gm.sprite.scaleX[spid] = scalex;
				Gm.sprite.scaleY[spid] = scaley;
				Gm.sprite.drawMode[spid] = drawMode;
				// Size is written only when w or h is given, and only after setTexture().
				if (w != -1) Gm.sprite.sizeX[spid] = w;
				if (h != -1) Gm.sprite.sizeY[spid] = h;
				int bmode = 0;
				String blModeStr = el.getAttribute("blend_mode");
				for (int i = 0; i < ESpriteModesStrings.length; i++)
				{
					if (blModeStr.equals(ESpriteModesStrings[i]))
					{
						bmode = i;
						break;
					}
				}
				
				int flt = 0;
				String filterStr = el.getAttribute("filter");
				for (int i = 0; i < EFilterStrings.length; i++)
				{
					if (filterStr.equals(EFilterStrings[i]))
					{
						flt = i;
						break;
					}
				}
				Gm.sprite.filterMode[spid] = flt;
				Gm.sprite.blendMode[spid] = bmode;

				// Runs after the size is set, so it uses w and h. At size 64x32 with pivot 0,0 and
				// position 100,50, the pivot becomes 32,16 and the position 132,66.
				if (center_pivot)
				{
					int _px = (int)(Gm.sprite.sizeX[spid]/2.0f);
					int _py = (int)(Gm.sprite.sizeY[spid]/2.0f);
					int _x = (int)(Gm.sprite.pivotX[spid]);
					int _y = (int)(Gm.sprite.pivotY[spid]);
					Gm.sprite.pivotX[spid] = _px;
					Gm.sprite.pivotY[spid] = _py;
					Gm.sprite.posX[spid]+=(_px - _x);
					Gm.sprite.posY[spid]+=(_py - _y);
				}
				
				// Comes after every field above is written, so the matrix uses the final position,
				// pivot, scale and size.
				Gm.sprite.recalcMatrix(spid);
			}
			if (el.getTagName().equals("sprite"))
			{
				// Stores the engine sprite id; callers address it by its index in Sprites, which
				// is its order among the layout's sprite elements.
				Sprites[mSprIdx] = spid;
				ret = ETYPE_SPRITE + mSprIdx;
				mSprIdx++;
			}
			// A button with an empty path gets no sprite and no GUI slot, and returns 0.
			if (el.getTagName().equals("button") && src.length() > 0)
			{
				Gui[mGuiIdx] = new GuiButton(spid);
				ret = ETYPE_GUIELEM + mGuiIdx;
				mGuiIdx++;
				
			}
			
			if (el.getTagName().equals("text"))
			{
				TextGL txt = new TextGL();
				// For text, path names the text's own XML, which TextGL loads.
				txt.loadFromXml(src);
				txt.totPosX = posx;
				txt.totPosY = posy;
				txt.totScaleX = scalex;
				txt.totScaleY = scaley;
				txt.setPivot(pivx, pivy);
				String align = el.getAttribute("text_align");
				// Any value other than CENTER or RIGHT leaves left alignment.
				int txtAlign = Gmf.TA_LEFT;
				if (align.equals("CENTER")) txtAlign = Gmf.TA_CENTER;
				if (align.equals("RIGHT")) txtAlign = Gmf.TA_RIGHT;
				txt.setAlignment(txtAlign);
				
				Texts[mTxtIdx] = txt;
				ret = ETYPE_TEXT + mTxtIdx;
				if (el.getAttribute("draw_mode").equals("DM_FULL"))
					drawMode = Gmf.DM_FULL;
				else
					drawMode = Gmf.DM_SIMPLE;
				txt.setDrawMode(drawMode);
				// Called after position, scale, pivot, alignment and draw mode are all set.
				txt.applyTransform();
				mTxtIdx++;
			}

			return ret;
	}
	
	public void done()
	{
		for (int n = 0; n < Gui.length; n++)
		{
			// Slots that a partial load left null are skipped.
			if (Gui[n] != null) Gui[n].done();
		}
		for (int n = 0; n < Texts.length; n++)
		{
			if (Texts[n] != null) Texts[n].done();
		}
		for (int n = 0; n < Sprites.length; n++)
		{
			Gm.sprite.kill(Sprites[n]);
		}
		// Also cancels tasks queued for this level in Hub.CallManager, then clears the flag so the
		// next init() waits for a new load.
		Hub.CallManager.killAllObjectTasks(this);
		mContLoaded = false;
		Log.w("GAME_SPRITES", "after done(): total sprites = " + Gm.sprite.getSpritesNum());
	}
	
	/**
	 * Sets flags directly, with no animation; the arrays must exist, so call this after load.
	 */
	public void setVisibleAllElements(boolean visible)
	{
		for (int n = 0; n < Gui.length; n++)
		{
			Gui[n].Visible = visible;
		}
		for (int n = 0; n < Texts.length; n++)
		{
			Texts[n].isVisible = visible;
		}
		for (int n = 0; n < Sprites.length; n++)
		{
			Gm.sprite.visible[Sprites[n]] = visible;
		}
	}
	
	public boolean isContLoaded()
	{
		return mContLoaded;
	}
	
	/**
	 * elemTypeId uses the draw-order encoding, e.g. the value loadFromElement() returned. For
	 * order [A,B,C,D], bringing B gives [A,C,D,B]. An element that is already last, or absent,
	 * leaves the order unchanged.
	 */
	public void bringToFront(int elemTypeId)
	{
		// shift everything after the element down by one and put the element last
		boolean found = false;
		int k;
		for (int i = 0; i < mDrwOrderIdx -1; i++)
		{
			k = i;
			found |= (mDrawOrderArray[k] == elemTypeId);
			if (found) mDrawOrderArray[k] = mDrawOrderArray[k+1];
		}
		if (found)
		{
			mDrawOrderArray[mDrwOrderIdx-1] = elemTypeId;
		}
	}
	
	public void onSystemPause(boolean doPause) {};
	public void drawGL() {};
	
	public class GuiEvent
	{
		public int num = -1;
		public int msg = 0;
	}
	
	public void setSpriteVisible(int id, boolean v)
	{
		// id is an index into Sprites, not an engine sprite id.
		Gm.sprite.visible[Sprites[id]] = v;
	}
	
	public void setGuiVisible(int id, boolean v)
	{
		// id is an index into Gui, whose entries are buttons with a non-empty path, in layout
		// order.
		Gui[id].Visible = v;
	}
	
	public boolean isSpriteVisible(int id)
	{
		return Gm.sprite.visible[Sprites[id]];
	}
	
	public boolean isGuiVisible(int id)
	{
		return Gui[id].Visible;
	}
	
	public void centerButPivot(int id)
	{
		centerButPivot(id, false);
	}
	
	public void centerButPivot(int id, boolean compensate)
	{
		// Uses the same math as the center_pivot attribute; compensate shifts the position by the
		// change in pivot.
		int px = (int)(Gm.sprite.sizeX[Gui[id].getSprite()]/2.0f);
		int py = (int)(Gm.sprite.sizeY[Gui[id].getSprite()]/2.0f);
		int x = (int)(Gm.sprite.pivotX[Gui[id].getSprite()]);
		int y = (int)(Gm.sprite.pivotY[Gui[id].getSprite()]);
		Gm.sprite.pivotX[Gui[id].getSprite()] = px;
		Gm.sprite.pivotY[Gui[id].getSprite()] = py;
		if (compensate)
		{
			Gm.sprite.posX[Gui[id].getSprite()]+=(px - x);
			Gm.sprite.posY[Gui[id].getSprite()]+=(py - y);
		}
	}
	
	public void centerSpritePivot(int id)
	{
		centerSpritePivot(id, false);
	}
	
	public void centerSpritePivot(int id, boolean compensate)
	{
		// Uses the same math as centerButPivot(), applied to the sprite at index id in Sprites.
		int px = (int)(Gm.sprite.sizeX[Sprites[id]]/2.0f);
		int py = (int)(Gm.sprite.sizeY[Sprites[id]]/2.0f);
		int x = (int)(Gm.sprite.pivotX[Sprites[id]]);
		int y = (int)(Gm.sprite.pivotY[Sprites[id]]);
		Gm.sprite.pivotX[Sprites[id]] = px;
		Gm.sprite.pivotY[Sprites[id]] = py;
		if (compensate)
		{
			Gm.sprite.posX[Sprites[id]]+=(px - x);
			Gm.sprite.posY[Sprites[id]]+=(py - y);
		}
	}
	
	public void socialSynchronize()
	{
		
	}
	
	// setDynVal channels: 0 position, 1 scale, 2 rotation, 3 color
	
	public void setSpritePos(int id, float x, float y, float time, int curve)
	{
		// The shorter overloads pass 0 for curve, and also 0 for time when it is left out. Unused
		// value slots are 0.
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_POS, time, curve, x, y, 0, 0, true);
	}
	
	public void setSpritePos(int id, float x, float y, float time)
	{
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_POS, time, 0, x, y, 0, 0, true);
	}
	
	public void setSpritePos(int id, float x, float y)
	{
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_POS, 0, 0, x, y, 0, 0, true);
	}
	
	public void setButPos(int id, float x, float y, float time, int curve)
	{
		// Button variants resolve the button's sprite through getSprite() and drive the same
		// channels.
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_POS, time, curve, x, y, 0, 0, true);
	}
	
	public void setButPos(int id, float x, float y, float time)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_POS, time, 0, x, y, 0, 0, true);
	}
	
	public void setButPos(int id, float x, float y)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_POS, 0, 0, x, y, 0, 0, true);
	}
	
	public void setSpriteRot(int id, float angle, float time, int curve)
	{
		// Rotation uses only the first value slot.
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_ROT, time, curve, angle, 0, 0, 0, true);
	}
	
	public void setSpriteRot(int id, float angle, float time)
	{
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_ROT, time, 0, angle, 0, 0, 0, true);
	}
	
	public void setSpriteRot(int id, float angle)
	{
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_ROT, 0, 0, angle, 0, 0, 0, true);
	}
	
	public void setButRot(int id, float angle, float time, int curve)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_ROT, time, curve, angle, 0, 0, 0, true);
	}
	
	public void setButRot(int id, float angle, float time)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_ROT, time, 0, angle, 0, 0, 0, true);
	}
	
	public void setButRot(int id, float angle)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_ROT, 0, 0, angle, 0, 0, 0, true);
	}
	
	
	public void setSpriteScale(int id, float x, float y, float time, int curve)
	{
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_SCALE, time, curve, x, y, 0, 0, true);
	}
	
	public void setSpriteScale(int id, float x, float y, float time)
	{
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_SCALE, time, 0, x, y, 0, 0, true);
	}
	
	public void setSpriteScale(int id, float x, float y)
	{
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_SCALE, 0, 0, x, y, 0, 0, true);
	}
	
	public void setButScale(int id, float x, float y, float time, int curve)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_SCALE, time, curve, x, y, 0, 0, true);
	}
	
	public void setButScale(int id, float x, float y, float time)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_SCALE, time, 0, x, y, 0, 0, true);
	}
	
	public void setButScale(int id, float x, float y)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_SCALE, 0, 0, x, y, 0, 0, true);
	}
	
	
	public void setSpriteColor(int id, float r, float g, float b, float a, float time, int curve)
	{
		// Colour fills the four value slots in r, g, b, a order.
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_COLOR, time, curve, r, g, b, a, true);
	}
	
	public void setSpriteColor(int id, float r, float g, float b, float a, float time)
	{
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_COLOR, time, 0, r, g, b, a, true);
	}
	
	public void setSpriteColor(int id, float r, float g, float b, float a)
	{
		Gm.sprite.setDynVal(Sprites[id], Gmf.DV_COLOR, 0, 0, r, g, b, a, true);
	}
	
	public void setButColor(int id, float r, float g, float b, float a, float time, int curve)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_COLOR, time, curve, r, g, b, a, true);
	}
	
	public void setButColor(int id, float r, float g, float b, float a, float time)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_COLOR, time, 0, r, g, b, a, true);
	}
	
	public void setButColor(int id, float r, float g, float b, float a)
	{
		Gm.sprite.setDynVal(Gui[id].getSprite(), Gmf.DV_COLOR, 0, 0, r, g, b, a, true);
	}
}
