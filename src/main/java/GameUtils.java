/*
 * Static helpers shared across a MIDP game, held as class-wide state. They cover screen size and a
 * bottom soft-key bar, key-code translation into game actions, and save slots kept in an RMS
 * record store behind a single index record. They also cover localized strings read from a
 * resource, and sound playback whose method is picked by BoxALMidlet flags. A sequential reader
 * serves one logical resource split across lettered chunk files. Save calls share saveSlotData and
 * recordId, and reader calls share dataPosition, chunkBuffer and the chunk counters, so loadIndex
 * or resetDecoder must run before entries are read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameUtils {
	/**
	 * Set by the first constructor only; later constructions leave every static field as it is.
	 */
	public static GameUtils instance=null;
	static int screenHeight=0,screenWidth=0;
	static int hudY=0,hudX=0;
	
	static int lastValue=0;
	static long startTime=0;

	/**
	 * The forced size from the midlet wins; otherwise the canvas size is used unless the
	 * fixed-size flag is set, in which case the current screen fields are kept. initHud runs last
	 * because it derives the bar height from screenHeight.
	 */
	public GameUtils() {
		if (instance==null) {
			instance=this;
			GameCanvas mc = getCanvas();
			System.out.println("bForceScreenSize "+BoxALMidlet.bForceScreenSize);
			if (BoxALMidlet.bForceScreenSize) {
				screenWidth=BoxALMidlet.forcedWidth;
				screenHeight=BoxALMidlet.forcedHeight;
				System.out.println("Should be forcing to "+screenWidth+","+screenHeight);
			} else if (BoxALMidlet.bFixedScreenSize==false) {
				screenHeight=mc.getHeight();
				screenWidth=mc.getWidth();
			}
			initHud();
		}
	}

	static void initHud() {
		// One sixteenth of the screen height, never below 8: a 320-pixel screen gives 20, a
		// 100-pixel screen gives 6, which is raised to 8.
		hudHeight=screenHeight>>4;
		if (hudHeight<8)
			hudHeight=8;
		layoutHud();
	}

	void softKeyPressed(boolean rightKey) {
	}

	void keyPressed(int keyCode) {
	}

	void keyReleased(int keyCode) {
	}

	static GameCanvas getCanvas() {
		// ensureInstance runs first so the returned field is populated before use.
		GameCanvas.ensureInstance();
		return GameCanvas.instance;
	}
	
	void update() {
	}

	void paint(Graphics g) {
	}

	static int getFrameDelay() {
		return 50;
	}

	void hideNotify() {
	}

	/**
	 * Returns false if platformRequest throws. Otherwise it clears GameCanvas.active and returns
	 * the platform's answer, which under MIDP is true when the MIDlet must exit before the request
	 * can be served.
	 */
	static boolean openUrl(String url) {
		boolean b2;
		try {
			b2=BoxALMidlet.midlet.platformRequest(url);
		} catch (Exception e) {
			return false;
		}
		GameCanvas.active=false;
		return b2;
	}

	static void exitApp() {
		BoxALMidlet.midlet.notifyDestroyed();
	}

	static void vibrate(int ms) {
			GameCanvas.getDisplay().vibrate(ms);
	}

	static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * The index record starts with the six bytes "HoalHd", then a little-endian 2-byte slot count,
	 * then 4 bytes per slot holding the little-endian id of that slot's data record, where -1
	 * marks an empty slot.
	 */
	static int saveCount=0;
	static byte[] saveSlotData=null;
	static boolean saveDirty=false;
	static RecordStore recordStore=null;
	static int recordCount=0;
	/**
	 * If closing throws, the field is not cleared, because the assignment is skipped.
	 */
	static void closeRecordStore() {
		try {
			if (recordStore!=null)
				recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Does nothing if a store is already open; recordCount is read only at open time.
	 */
	static void openRecordStore() {
		if (recordStore==null) {
			try {
				recordStore = RecordStore.openRecordStore("SEISave",true);
				if (recordStore!=null)
					recordCount=recordStore.getNumRecords();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Clears saveSlotData first so a failed load leaves no stale index. While recordId still holds
	 * the sentinel, it scans every record for the "HoalHd" header and remembers the matching id;
	 * after that it reads that id directly. Returns true only when the index bytes were loaded.
	 */
	static boolean loadSaveSlots() {
		byte[] data;
		int id;
		openRecordStore();
		saveSlotData=null;
		try {
			if (recordStore==null)
				return false;
			if (recordCount<=0) {
				return false;
			}
			if (recordId==0x6FFFFFFF) {
				// search for the record that starts with the "HoalHd" header
				RecordEnumeration enumeration = recordStore.enumerateRecords(null,null,false);
				for (;enumeration.hasNextElement();) {
					id = enumeration.nextRecordId();
					data=recordStore.getRecord(id);
					
					if (data.length>5) {
						if (	(data[0]=='H')&&
								(data[1]=='o')&&
								(data[2]=='a')&&
								(data[3]=='l')&&
								(data[4]=='H')&&
								(data[5]=='d')
								)
							
							{
								recordId=id;
								saveSlotData=data;
							}
					}
								// Stops at the first record whose header matches.
								if (saveSlotData!=null)
									break;
				}
				enumeration.destroy();
				if (saveSlotData==null)
					return false;
			} else {
				saveSlotData=recordStore.getRecord(recordId);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * The first write adds a new record and keeps its id, so that later writes replace the same
	 * record instead of adding copies.
	 */
	static boolean flushSaveSlots() {
		openRecordStore();
		try {
			if (recordStore==null)
				return false;
			if (recordId==0x6FFFFFFF) {
				recordId=recordStore.addRecord(saveSlotData,0,saveSlotData.length);
			} else
				recordStore.setRecord(recordId,saveSlotData,0,saveSlotData.length);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * Grows the index to n slots and returns at once if it already has that many. For n = 3 the
	 * new index is 8 + 12 = 20 bytes with count bytes 3, 0. Existing slot ids are copied over, and
	 * the rest stay empty.
	 */
	static boolean allocateSaveSlots(int n) {
		int currentSlotCount=getSlotCount();
		if (currentSlotCount>=n) {
			return true;
		}
		openRecordStore();
		if (recordStore==null)
			return false;
		byte[] oldSlots=saveSlotData;
		saveSlotData=new byte[8+(n<<2)];
		saveSlotData[0]='H';
		saveSlotData[1]='o';
		saveSlotData[2]='a';
		saveSlotData[3]='l';
		saveSlotData[4]='H';
		saveSlotData[5]='d';
		saveSlotData[6]=toByte(n&255);
		saveSlotData[7]=toByte((n>>8)&255);
		// Every byte set to -1 makes each new slot read back as record id -1, that is, empty.
		for (int i=8;i<saveSlotData.length;i++)
			saveSlotData[i]=-1;
		if (oldSlots!=null)
			System.arraycopy(oldSlots,8,saveSlotData,8,currentSlotCount<<2); // keep the slots saved so far
		flushSaveSlots();
		closeRecordStore();
		return true;
	}
	/**
	 * An empty slot given data gets a new record whose id is written into the index. A used slot
	 * given null has its record deleted and is marked empty. A used slot given data is overwritten
	 * in place. The index is flushed only when a slot entry changed, and the store is closed
	 * before returning; any store exception gives false.
	 */
	static boolean saveData(int slotIndex,byte[] data) {
		openRecordStore();
		int recordIndex=readSlotInt(slotIndex);
		boolean result=true;
		try {
			if (recordIndex==-1) {
				if (data!=null)
					recordIndex=recordStore.addRecord(data,0,data.length);
				if (recordIndex!=-1)
					writeSlotInt(slotIndex,recordIndex);
			} else if (data==null) {
				recordStore.deleteRecord(recordIndex);
				writeSlotInt(slotIndex,-1);
			} else
				recordStore.setRecord(recordIndex,data,0,data.length);
			if (saveDirty) {
				flushSaveSlots();
			}
		} catch (Exception e) {
			result=false;
		}
		closeRecordStore();
		return result;
	}

	/**
	 * Returns null when the slot is empty, past the slot count or unreadable, and closes the store
	 * either way.
	 */
	static byte[] loadData(int slotIndex) {
		byte[] data=null;
		openRecordStore();
		int recordIndex=readSlotInt(slotIndex);
		if (recordIndex!=-1) {
			try {
				data=recordStore.getRecord(recordIndex);
			} catch (Exception e) {
			}
		}
		closeRecordStore();
		return data;
	}
	// 0x6FFFFFFF: index record not located yet
	static int recordId=0x6FFFFFFF;
	
	/**
	 * Loads the index lazily. Returns 0 when there is no index and -1 for a slot past the count;
	 * otherwise it assembles the little-endian int at byte 8 + 4 * slot. Slot 2 reads bytes
	 * 16..19, and the bytes 05 00 00 00 give 5.
	 */
	static int readSlotInt(int iSlot) {
		int i,ret;
		if (saveSlotData==null)
			loadSaveSlots();
		if (saveSlotData==null)
			return 0;
		if (iSlot>=getSlotCount())
			return -1;
		iSlot<<=2;
		iSlot+=8;
		ret=0;
		for (i=0;i<4;i++) {
			ret|=(unsignedByte(saveSlotData[iSlot+i])<<(i<<3));
		}
		return ret;
	}

	/**
	 * Mirror of readSlotInt with the same offsets. It sets saveDirty so the next saveData flushes
	 * the index.
	 */
	static boolean writeSlotInt(int iSlot,int data) {
		int i;
		if (saveSlotData==null)
			loadSaveSlots();
		if (saveSlotData==null)
			return false;
		if (iSlot>=getSlotCount())
			return false;
		iSlot<<=2;
		iSlot+=8;
		for (i=0;i<4;i++)
			saveSlotData[iSlot+i]=toByte((data>>(i<<3))&255);
		saveDirty=true;
		return true;
	}
	static int getSlotCount() {
		if (saveSlotData==null) {
			loadSaveSlots();
		}
		if (saveSlotData==null)
			return 0;
		// Bytes 6 and 7 little-endian: bytes 3, 0 give 3, and bytes 0, 1 give 256.
		return unsignedByte(saveSlotData[6])+(unsignedByte(saveSlotData[7])<<8);
	}

	static int hudHeight=12;
	/**
	 * hudY is the top of the bar, equal to screenHeight when both labels are null so the bar takes
	 * no space. Because it reads the labels at call time, it must be rerun after they change.
	 */
	static void layoutHud() {
		if ((leftLabel==null)&&(rightLabel==null)) {
			hudY=screenHeight;
		} else {
			hudY=screenHeight-hudHeight;
		}
		hudX=screenWidth;
	}

	static void setClipRect(Graphics g,int x,int y,int w,int h) {
		g.setClip(x,y,w,h);
	}

	static void fillRectangle(Graphics g,int x,int y,int w,int h) {
		g.fillRect(x,y,w,h);
	}

	/**
	 * 0xC0C0C0 grey background, used when no tileSprite is set; the text colour below is pure
	 * blue.
	 */
	static int hudBackColor=(192<<16)|(192<<8)|192;
	static int hudTextColor=(0<<16)|(0<<8)|(255);
	static BitmapFont textRenderer=null;
	/**
	 * Draws nothing when both labels are null. It clips to the bar and leaves that clip set on
	 * return, so callers must reset it before drawing elsewhere.
	 */
	static void drawHud(Graphics g) {
		String s1=leftLabel,s2=rightLabel;
		if ((s1==null)&&(s2==null))
			return;
		g.setClip(0,screenHeight-hudHeight,screenWidth,hudHeight);
		if (tileSprite!=null) {
			int iX=0;
			int iW=tileSprite.getWidth();
			if (!tilesLoop)
				for (;(iX=iX-iW)>0;) {
				}
			do {
				tileSprite.drawFrame(g,screenWidth>>1,screenHeight, Graphics.HCENTER|Graphics.BOTTOM);
			} while (((iX=iX+iW)<screenWidth)&&!tilesLoop);
		} else {
			g.setColor(hudBackColor);
			g.fillRect(0,screenHeight-hudHeight,screenWidth,hudHeight);
		}
		// Labels are inset by 1/32 of the width from each edge: at 240 pixels the left label
		// starts at 7 and the right one ends at 233.
		int s1x=screenWidth>>5,s2x=screenWidth-s1x;
		// With the system font, text is bottom-anchored hudHeight/16 pixels above the screen
		// bottom (1 pixel for a 20-pixel bar). With the bitmap font, text is vertically centred in
		// the bar.
		if (textRenderer==null) {
			g.setColor(hudTextColor);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL));
			if (s1!=null)
				g.drawString(s1,s1x,screenHeight-(hudHeight>>4),Graphics.BOTTOM|Graphics.LEFT);
			if (s2!=null)
				g.drawString(s2,s2x,screenHeight-(hudHeight>>4),Graphics.BOTTOM|Graphics.RIGHT);
		} else {
			if (s1!=null)
				textRenderer.drawString(g,s1,s1x,screenHeight-(hudHeight>>1),Graphics.VCENTER|Graphics.LEFT);
			if (s2!=null)
				textRenderer.drawString(g,s2,s2x,screenHeight-(hudHeight>>1),Graphics.VCENTER|Graphics.RIGHT);
		}
	}

	static String leftLabel=null;
	static String rightLabel=null;
	static Sprite tileSprite=null;
	static boolean tilesLoop=false;

	/**
	 * keyCodeMap is indexed by MIDP game-action values (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8),
	 * with 3 and 4 holding the soft keys. A match becomes the negative code that getGameAction
	 * understands, so a native code equal to keyCodeMap[6] becomes -2 and then DOWN. Codes that do
	 * not match, or any code when there is no table, pass through unchanged.
	 */
	static int mapKeyCode(int nativeCode) {
		if (keyCodeMap==null)
			return nativeCode;
		if (nativeCode==keyCodeMap[1])
			return -1;
		if (nativeCode==keyCodeMap[6])
			return -2;
		if (nativeCode==keyCodeMap[2])
			return -3;
		if (nativeCode==keyCodeMap[5])
			return -4;
		if (nativeCode==keyCodeMap[8])
			return -5;
		if (nativeCode==keyCodeMap[3])
			return -6;
		if (nativeCode==keyCodeMap[4])
			return -7;
		return nativeCode;
	}

	/**
	 * The soft keys are checked before the device test, so -6 and -7 give 3 and 4 on every device.
	 * Device 4567 defers everything else to Canvas.getGameAction. Other devices use the fixed
	 * table below and return 0 for any other key.
	 */
	static final int getGameAction(int nativeCode) {
		// soft keys map to actions 3 and 4
		if (nativeCode==-6)
			return 3;
		if (nativeCode==-7)
			return 4;
		if (GameCanvas.deviceId!=4567) {
			switch(nativeCode) {
			case -1:
				return Canvas.UP;
			case -2:
				return Canvas.DOWN;
			case -3:
				return Canvas.LEFT;
			case -4:
				return Canvas.RIGHT;
			case -5:
				return Canvas.FIRE;
			}
			if (nativeCode==Canvas.KEY_NUM2)
				return Canvas.UP;
			if (nativeCode==Canvas.KEY_NUM8)
				return Canvas.DOWN;
			if (nativeCode==Canvas.KEY_NUM4)
				return Canvas.LEFT;
			if (nativeCode==Canvas.KEY_NUM6)
				return Canvas.RIGHT;
			if (nativeCode==Canvas.KEY_NUM5)
				return Canvas.FIRE;
			if (nativeCode==Canvas.KEY_STAR)
				return Canvas.GAME_C;
			if (nativeCode==Canvas.KEY_POUND)
				return Canvas.GAME_D;
			return 0;
		} else {
			Canvas mc=getCanvas();
			return mc.getGameAction(nativeCode);
		}
	}

	static short[] keyCodeMap=null;

	static boolean[] flagArray;

	static byte[] babbleData;
	static byte babbleLanguage = 0;
	protected static DataInputStream babbleStream;
	/**
	 * Reads a 4-byte big-endian length, then exactly that many bytes, from filename plus "." plus
	 * the locale name. The bytes are wrapped in a stream so lookupString can rewind and seek in
	 * memory. Errors while reading are swallowed.
	 */
	public static void loadBabble(String filename,int i) {
		try {
			babbleLanguage=0;
			InputStream is = openResource(filename+"."+localeNames[babbleLanguage]);
			DataInputStream dis = new DataInputStream(is);
			int length = dis.readInt();
			babbleData = new byte[length];
			int total=0;
			while(true) {
				// Repeated because a single read may return fewer bytes than requested.
				total+=dis.read(babbleData,total,length-total);
				if (total>=length)
					break;
			}
			dis.close();
		} catch (Throwable e) {
		}

		babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
		runGc();

	}
	public static String getString(int string) {
		return lookupString(string);
	}

	/**
	 * For id 13 + k, the 4-byte offset stored at 4k is read, which leaves the stream at 4k + 4.
	 * Skipping that offset and 2 more bytes reaches the string for readUTF. For id 15, k is 2, the
	 * offset comes from bytes 8..11 and is skipped from byte 12. Any failure returns null.
	 */
	public static String lookupString(int string) {
		try {
			// ids up to 12 are built in, the rest come from the babble file
			if (string<=12)
				return strings[string][babbleLanguage];
			string-=13;
			// reset returns to the start, since no mark is set on the byte-array stream.
			babbleStream.reset();
			babbleStream.skip(string<<2);
			babbleStream.skip(babbleStream.readInt());
			babbleStream.skip(2);
			String foundString = babbleStream.readUTF();
			return foundString;
		} catch (Throwable e) {
			return null;
		}
	}
	public static final String[] localeNames = new String[] {"en-GB"};

	static String getAppProperty2(String s) {
		// Null properties become "" so callers can use the result without a null check.
		s=((MIDlet)BoxALMidlet.midlet).getAppProperty(s);
		if (s==null)
			return "";
		return s;
	}

	static {
		Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	}

	/**
	 * Type 1 maps to MIDI and type 9 to an empty string; any other type gives null.
	 */
	private static String mimeTypeFor(int soundType) {
		switch (soundType) {
		case 1:
			return "audio/midi";
		case 9:
			return "";
		}
		return null;
	}
	/**
	 * Parallel to soundNames: a sound index selects both its file name and its player.
	 */
	static Player[] soundPlayers=null;
	static String[] soundNames=null;
	/**
	 * Outside reload mode, a player is built for every named sound up front and everything is then
	 * stopped. In reload mode players are built lazily by startSound.
	 */
	static void setSoundNames(String[] soundNames2) {
		GameUtils.soundNames=soundNames2;
		soundPlayers=new Player[soundNames.length];
		if (BoxALMidlet.bInfSoundReload==false) {
			for (int i=0;i<soundNames.length;i++) {
				if (soundNames[i]!=null) {
					System.out.println("LoadSound "+i);
					loadSound(i);
				}
			}
			stopAllSounds();
		}
	}
	static boolean soundEnabled=true;
	public static int currentSound=-1;
	static void loadSound(final int soundIndex) {
		createPlayer(soundIndex,null,0);
	}
	/**
	 * Without data, the type comes from the resource extension, and names other than .mid or .ott
	 * return without touching the slot. With data, sampleRate is used as the type code for
	 * mimeTypeFor. Exceptions leave the slot as it was.
	 */
	static void createPlayer(int soundIndex, byte[] data, int sampleRate) {
		try {
			if (data==null) {
				String soundfile="/"+soundNames[soundIndex];
				int type=-1;
				if (soundfile.endsWith(".mid"))
					type=1;
				if (soundfile.endsWith(".ott"))
					type=9;
				if (type==-1)
					return;
				String s=mimeTypeFor(type);
				InputStream is=soundfile.getClass().getResourceAsStream(soundfile);
				soundPlayers[soundIndex]=Manager.createPlayer(is,s);

			} else {
				InputStream is=new ByteArrayInputStream(data);
				String sType=mimeTypeFor(sampleRate);
				soundPlayers[soundIndex]=Manager.createPlayer(is,sType);
			}
			if (BoxALMidlet.bInfSoundRealize) {
				System.out.println("realize "+soundIndex);
				soundPlayers[soundIndex].realize();
			}
		} catch (Exception e) {
		}
	}

	static int pendingSound=0;
	/**
	 * Stops everything first so nothing keeps playing after sound is turned off.
	 */
	static void setSoundEnabled(boolean enabled) {
		stopAllSounds();
		soundEnabled=enabled;
	}

	static void playSound(int soundIndex) {
		playSoundOptions(soundIndex,1,false);
	}
	/**
	 * In beep mode, even indices play note 40 for 200 ms at volume 80 and odd ones note 50 for 120
	 * ms at volume 70, still clamped by playTone. Alert mode splits the same way between the two
	 * alert types. Background requests are dropped in both modes.
	 */
	static void playSoundOptions(int soundIndex,int loops,boolean background) {
		if (!soundEnabled)
			return;
		if (BoxALMidlet.bInfSoundBeeps) {
			System.out.println("Beeps");
			if (background)
				return;
			if (soundIndex%2==0)
				playTone(40,200,80);
			else
				playTone(50,120,70);
			return;
		}
		if (BoxALMidlet.bInfSoundAlerts) {
			System.out.println("Alerts");
			if (background)
				return;
			if (soundIndex%2==0)
				infoAlert.playSound(Display.getDisplay(BoxALMidlet.midlet));
			else
				warningAlert.playSound(Display.getDisplay(BoxALMidlet.midlet));
			return;
		}
		System.out.println("Normal sound "+soundIndex+", "+loops+", "+background);
		if (BoxALMidlet.bInfSoundThreaded) {
			SoundTask task=new SoundTask();
			task.soundIndex=soundIndex;
			task.loops=loops;
			task.background=background;
			new Thread(task).start();
		} else {
			System.out.println("play "+soundIndex);
			startSound(soundIndex,loops,background);
		}
	}
	static int loopingSound=-1;
	/**
	 * Index -1 is ignored. In reload mode, reload-all rebuilds the player on every call; otherwise
	 * it rebuilds only when the index differs from currentSound, and in both cases it can stop the
	 * current sound first. A foreground start is recorded in currentSound and a background start
	 * in loopingSound, which stopLoopingSound uses.
	 */
	static void startSound(int soundIndex,int loops,boolean background) {
		if (!soundEnabled)
			return;
		if (soundIndex==-1)
			return;
		try {
			if (BoxALMidlet.bInfSoundReload) {
				System.out.println("BoxALMidlet.bInfSoundReload = "+BoxALMidlet.bInfSoundReload);
				if (BoxALMidlet.bInfSoundReloadAll) {
					System.out.println("BoxALMidlet.bInfSoundReloadAll = "+BoxALMidlet.bInfSoundReloadAll);
					if (BoxALMidlet.bInfSoundStopBefore) {
						System.out.println("BoxALMidlet.bInfSoundStopBefore = "+BoxALMidlet.bInfSoundStopBefore);
						if (currentSound>=0)
							stopSound(currentSound);
					}
					loadSound(soundIndex);
				} else {
					if (currentSound!=soundIndex) {
						if (BoxALMidlet.bInfSoundStopBefore)
							if (currentSound>=0)
								stopSound(currentSound);
						loadSound(soundIndex);
					}
				}
			}
			setVolume(soundIndex,100);
			if (soundPlayers[soundIndex]==null)
				return;
			if (BoxALMidlet.bInfSoundPrefetch) {
				System.out.println("BoxALMidlet.bInfSoundPrefetch = "+BoxALMidlet.bInfSoundPrefetch);
				soundPlayers[soundIndex].prefetch();
			}
			if (BoxALMidlet.bInfSoundLoopfix) {
				System.out.println("BoxALMidlet.bInfSoundLoopfix = "+BoxALMidlet.bInfSoundLoopfix);
				// Under the loop flag, an endless loop request (-1) becomes 500 plays.
				if (loops==-1)
					loops=500;
			}
			soundPlayers[soundIndex].setLoopCount(loops);
			soundPlayers[soundIndex].start();
			if (!background)
				currentSound=soundIndex;
			if (background)
				loopingSound=soundIndex;
		} catch (Exception e) {
		}
	}

	/**
	 * currentSound is cleared whichever index is stopped. In reload mode the player is closed and
	 * nulled, so the next startSound rebuilds it.
	 */
	static void stopSound(int soundIndex) {
		if (soundPlayers[soundIndex]==null)
			return;
		try {
			currentSound=-1;
			{
				soundPlayers[soundIndex].stop();
				if (BoxALMidlet.bInfSoundDeallocate) {
					soundPlayers[soundIndex].deallocate();
				}
				if (BoxALMidlet.bInfSoundReload) {
					closePlayer(soundIndex);
				}
			}
		} catch (Exception e) {
		}
	}
	static void closePlayer(int soundIndex) {
		if (soundPlayers[soundIndex]!=null) {
			soundPlayers[soundIndex].close();
			soundPlayers[soundIndex]=null;
		}
	}
	/**
	 * No-op before setSoundNames. The background sound is stopped first, then every slot in turn.
	 */
	static void stopAllSounds() {
		if (soundPlayers==null)
			return;
		stopLoopingSound();
		for (int i=0;i<soundPlayers.length;i++) {
			stopSound(i);
		}
	}
	/**
	 * Acts only when the volume flag is on and the player is REALIZED, and caps the level at
	 * infSoundMaxVolume: with a cap of 80, a request for 100 sets 80.
	 */
	static void setVolume(int soundIndex,int volume) {
		if (BoxALMidlet.bInfSoundVolume) {
			if (soundPlayers[soundIndex].getState()==Player.REALIZED) {
				VolumeControl vc=(VolumeControl)((Controllable)soundPlayers[soundIndex]).getControl("javax.microedition.media.control.VolumeControl");
				if (vc!=null) {
					if (volume<BoxALMidlet.infSoundMaxVolume)
						vc.setLevel(volume);
					else
						vc.setLevel(BoxALMidlet.infSoundMaxVolume);
				}
			}
		}
	}
	static void stopLoopingSound() {
		try {
			if (loopingSound!=-1) {
				stopSound(loopingSound);
			}
			loopingSound=-1;
		} catch (Exception e) {
		}
	}
	/**
	 * Clamps the note into [toneMinNote, toneMaxNote], raises a short duration to the minimum and
	 * caps the volume; playback errors are ignored.
	 */
	static void playTone(	int nMIDInote,
			int nDurationInMilliseconds,
			int nVolume) {
		if (nMIDInote>BoxALMidlet.toneMaxNote)
			nMIDInote=BoxALMidlet.toneMaxNote;
		if (nMIDInote<BoxALMidlet.toneMinNote)
			nMIDInote=BoxALMidlet.toneMinNote;
		if (nDurationInMilliseconds<BoxALMidlet.toneMinDuration)
			nDurationInMilliseconds=BoxALMidlet.toneMinDuration;
		if (nVolume>BoxALMidlet.toneMaxVolume)
			nVolume=BoxALMidlet.toneMaxVolume;
		try {
			Manager.playTone(nMIDInote,nDurationInMilliseconds,nVolume);
		} catch (Exception e) {
		}
	}
	/**
	 * Rewinds to position 0, then moves the position forward. In streamed mode the chunk data is
	 * fetched only on the next readFully.
	 */
	public static void seekTo(int offset) {

		resetDecoder();
		skipBytes(offset);
	}
	static final AlertType[] alertTypes={AlertType.INFO,AlertType.WARNING,AlertType.ERROR,AlertType.ALARM,AlertType.CONFIRMATION};
	static AlertType infoAlert=AlertType.INFO;
	static AlertType warningAlert=AlertType.INFO;
	static boolean soundsMuted=false,vibrateEnabled=false;

	/**
	 * Logical position p lies in chunk file prefix + ('A' + p / 32768) at offset p % 32768, so
	 * position 40000 is in chunk 'B' at offset 7232.
	 */
	private static String resourcePrefix = null; // Resource name prefix; the chunk letter is appended
	private static int chunkIndex = 0; // Index of the current chunk
	private static int chunkOffset = 0; // Offset into the current chunk
	private static char chunkLetter = 'A'; // Letter of the current chunk
	private static InputStream dataStream; // The InputStream the current chunk comes from
	private static byte[] chunkBuffer = null; // Buffer for the data
	private static int bufferStart = -1; // Data position of the start of chunkBuffer
	private static final int bufferSize = 256; // Size of chunkBuffer
	private static final int chunkSize = 32768; // Size of each part of the resource
	private static boolean streamOpened = false;

	public static byte[] resourceCache = null; // Whole resource, loaded in compressed mode
	public static int dataPosition = 0;
	public static boolean compressedMode = false; // Load the whole resource into memory instead of streaming it
	
	private static byte[] shortBuf = new byte[2];
	private static byte[] byteBuf = new byte[1];

	static boolean keepStreamOpen = false;

	private static boolean initialized = false;
	public static int dataLength = -1, entryCount = -1, entryFlag = -1; // Values from the index header
	public static int[] offsets = null;
	public static byte[] entryTypes = null; // Type of each entry
	static int entryPos = 0, entryLength = 0; // entryPos = Offset of the current entry

	/**
	 * Runs once. The 6-byte header holds a 3-byte little-endian total length, a 2-byte entry count
	 * and a flag byte: bytes 10 27 00 05 00 01 give length 10000, 5 entries and flag 1. Each entry
	 * is 4 bytes, a 3-byte offset plus a type. readShortArray yields values 0..255, so the shifts
	 * add no sign bits.
	 */
	static void loadIndex(String fileName) {
		if (initialized)
			return;
		initialized = true;
		resourcePrefix = fileName;
		resetDecoder();
		short[] initStuff = newShortArray(6); // Index header
		dataLength = initStuff[0] + (initStuff[1] << 8) + (initStuff[2] << 16);
		entryCount = initStuff[3] + (initStuff[4] << 8);
		entryFlag = initStuff[5];
		offsets = new int[entryCount];
		entryTypes = new byte[entryCount];
		for (int i = 0; i < entryCount; i++) {
			short[] indexEntry = new short[4];
			readShortArray(indexEntry);
			offsets[i] = indexEntry[0] + (indexEntry[1] << 8) + (indexEntry[2] << 16);
			entryTypes[i] = (byte) indexEntry[3]; // Offset, 3 bytes; entry type, 1 byte
		}
		initialized = true;
		finishStream();
	}

	static int getEntryType(int index) {
		if (entryTypes == null)
			return 0;
		// Types -1 to -4 are returned as stored; any other value, non-negative or below -4, is
		// reported as 1. A stored byte 0xFD reads as -3.
		return (entryTypes[index] >= 0 || entryTypes[index] < -4) ? 1 : entryTypes[index];
	}

	/**
	 * Only types -3 and -4 return content; any other type returns null. Each entry starts with a
	 * 4-byte header whose bytes 1..3 hold the little-endian length. In compressed mode the whole
	 * cache is returned, with entryPos just past the header and entryLength giving the slice. In
	 * streamed mode a new array holding only the entry is returned, so entryPos becomes 0.
	 */
	static byte[] readEntry(int index) {
		byte[] entryContent = null;
		switch (getEntryType(index)) {
		case -3:
		case -4:
			entryPos = offsets[index];
			seekTo(entryPos);
			short[] lengthTmp = newShortArray(4);
			entryPos += 4;
			entryLength = lengthTmp[1] + (lengthTmp[2] << 8) + (lengthTmp[3] << 16);
			if (compressedMode) {
				finishStream();
				entryContent = resourceCache;
			} else {
				entryContent = new byte[entryLength];
				entryContent = readBytes(entryContent);
				entryPos = 0;
				finishStream();
			}
			break;
		}
		return entryContent;
	}

	/**
	 * Compressed mode loads every chunk file into resourceCache on the first call, in 256-byte
	 * reads. It takes the total length from the first 3 bytes and opens the next lettered file
	 * every 32768 bytes. Later calls only rewind. Streamed mode instead marks the buffer as lying
	 * before position 0 and the chunk as full, so the first readFully opens chunk 'A'.
	 */
	public static void resetDecoder() {
		if (!compressedMode && streamOpened) { // Stream still open
			dataPosition = 0;
		}

		else if (!compressedMode && streamOpened) {
			dataPosition = 0;
		} else if (compressedMode) {

			if (resourceCache == null) {
				if (chunkBuffer == null)
					chunkBuffer = new byte[bufferSize];
				chunkIndex = 0;
				chunkOffset = 0;
				chunkLetter = 'A';
				InputStream bin = openResource(resourcePrefix + chunkLetter);
				boolean sizeKnown = false;
				int bytesRead;
				dataLength = 6;
				try {
					for (dataPosition = 0; dataPosition < dataLength; dataPosition += bytesRead) {
						if (chunkOffset == chunkSize) {
							chunkIndex++;
							chunkOffset = 0;
							chunkLetter++;
							bin.close();
							bin = openResource(resourcePrefix + chunkLetter);
						}
						bytesRead = bin.read(chunkBuffer);
						if (!sizeKnown) {
							// the first three bytes hold the total length
							dataLength = unsignedByte(chunkBuffer[0]);
							dataLength += unsignedByte(chunkBuffer[1]) << 8;
							dataLength += unsignedByte(chunkBuffer[2]) << 16;
							sizeKnown = true;
							resourceCache = new byte[dataLength];
						}
						// Copies only what remains of the total, so the last block cannot overrun
						// the cache: with a length of 1000, the block at position 768 copies 232
						// bytes.
						bytesRead = Math.min(bufferSize, dataLength - dataPosition);
						System.arraycopy(chunkBuffer, 0, resourceCache, dataPosition, bytesRead);
						chunkOffset += bufferSize;
					}
					bin.close();
				} catch (Exception e) {
				}
			}
		} else {
			// streamed mode: the first read opens chunk 'A'
			bufferStart = -bufferSize;
			chunkIndex = -1;
			chunkOffset = chunkSize;
			chunkLetter = '@';
			streamOpened = true;
			if (chunkBuffer == null)
				chunkBuffer = new byte[bufferSize];
			try {
				dataStream.read(chunkBuffer);
			} catch (Exception e) {
			}
		}
		dataPosition = 0;
	}

	public static int readShort() {
		readFully(shortBuf);
		// Little-endian: bytes 0x34 0x12 give 0x1234.
		return (shortBuf[0] & 0xFF) | (shortBuf[1] & 0xFF) << 8;
	}

	/**
	 * Reads one byte per element, not two, and stores it unsigned as 0..255.
	 */
	public static short[] readShortArray(short[] sarray) {
		if(sarray != null) {
			byte[] barray = new byte[sarray.length];
			readFully(barray);
			for(int i = 0; i < sarray.length; i++) {
				sarray[i] = (short)(barray[i] & 255);
			}
		}
		return sarray;
	}
	
	public static byte[] readBytes(byte[] bArray) { // Read an array of bytes from the stream
		if(bArray != null) {
			readFully(bArray);
		}
		return bArray;
	}
	
	public static short[] newShortArray(int size) {
		return readShortArray(new short[size]);
	}

	public static int readUnsignedByte() {
		readFully(byteBuf);
		return byteBuf[0] & 0xFF;
	}
	
	/**
	 * Streamed mode: off is dataPosition minus bufferStart. After a reset, bufferStart is -256 and
	 * chunkOffset is 32768, so off 256 walks to chunk 'A', opens it and reads one block, which
	 * leaves bufferStart at 0 and off at 0. A negative off means a backward seek, so the stream is
	 * reopened from 'A' and replayed. Compressed mode copies straight from the cache and leaves
	 * the array untouched at or past dataLength.
	 */
	public static void readFully(byte[] bArray) {
		int len = bArray.length;
		int bOff = 0;
		int read;
		if (!compressedMode) {
			// streamed mode: refill the buffer, moving to later chunk files as needed
			int off = dataPosition - bufferStart;
			// Keeps the target position across the reset, because resetDecoder sets it back to 0.
			if (off < 0) {
				int pos = dataPosition;
				closeStream();
				resetDecoder();
				dataPosition = pos;
				off = dataPosition - bufferStart;
			}
			do {
				if (off >= bufferSize) {
					int offset = chunkOffset + off - bufferSize;
					// The target lies past the current chunk, so whole chunks are skipped by
					// bumping the letter before the right file is opened.
					if (offset >= chunkSize) {
						int ptr = bufferStart - chunkOffset + bufferSize;
						do {
							offset -= chunkSize;
							ptr += chunkSize;
							chunkIndex++;
							chunkLetter++;
						} while (offset >= chunkSize);
						bufferStart = ptr - bufferSize;
						off = dataPosition - bufferStart;
						chunkOffset = 0;
						try {
							if (dataStream != null)
								dataStream.close();
						} catch (Exception e) {
						}
						dataStream = openResource(resourcePrefix + chunkLetter);
					}
					// Reads 256-byte blocks until the buffer covers dataPosition.
					do {
						try {
							dataStream.read(chunkBuffer);
							bufferStart += bufferSize;
							chunkOffset += bufferSize;
							off -= bufferSize;
						} catch (Exception e1) {
						}
					} while (off >= bufferSize);
				}
				// Copies up to the end of the buffer; the outer loop refills for whatever remains.
				read = Math.min(len, bufferSize - off);
				System.arraycopy(chunkBuffer, off, bArray, bOff, read);
				off += read;
				bOff += read;
				dataPosition += read;
			} while ((len -= read) > 0);
			return;
		}
		if (dataPosition >= dataLength)
			return;
		System.arraycopy(resourceCache, dataPosition, bArray, 0, len);
		dataPosition += len;
		return;

	}

	/**
	 * Moves the position only; no data is read until the next readFully.
	 */
	public static void skipBytes(int ammount) {
		dataPosition += ammount;
	}

	public static void finishStream() {
		// With keepStreamOpen set, the chunk stays open so the next read can continue without
		// reopening it.
		if (!keepStreamOpen)
			closeStream();
	}

	/**
	 * Dropping the buffer and clearing streamOpened makes the next streamed resetDecoder start
	 * over from chunk 'A'.
	 */
	public static void closeStream() {
		if (dataStream != null)
			try {
				dataStream.close();
			} catch (Exception e) {
			}
		dataStream = null;
		chunkBuffer = null;
		streamOpened = false;
		runGc();

	}
	static int unsignedShort(short s) {
		return s & 0xFFFF;
	}
	static short toShort(int s) {
		return (short) s;
	}
	/**
	 * Returns 0..255, so byte -1 gives 255.
	 */
	static short unsignedByte(byte b) {
		return (short) (b & 0x00FF);
	}
	/**
	 * Keeps the low 8 bits: 255 becomes -1 and 256 becomes 0.
	 */
	static byte toByte(int b) {
		return (byte) b;
	}
	/**
	 * Resolved through String's class, so a name without a leading "/" resolves relative to that
	 * class's package rather than the jar root.
	 */
	static InputStream openResource(String filename) {
		return filename.getClass().getResourceAsStream(filename);
	}

	static final void runGc() {
		System.gc();
	}

	/**
	 * One column per locale, indexed by babbleLanguage; rows 0..12 serve the ids that lookupString
	 * answers without the babble data.
	 */
	static final String[] strings[] = 
	{
        {"ENGLISH"}
        ,{"SELECT"}
        ,{"EXIT"}
        ,{"BACK"}
        ,{"CONTINUE"}
        ,{"RETRY"}
        ,{"BUY"}
        ,{"NO"}
        ,{"YES"}
        ,{"PAUSE"}
        ,{"Continue"}
        ,{"Loading"}
        ,{"Game Suspended - Press any key to resume"}
	};
}
