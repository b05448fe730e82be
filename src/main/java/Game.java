/*
 * Runs a road-racing game in an AWT window: start reads the options and a text track into static
 * tables, places the cars, then main's loop calls step and render every 50 ms and copies the back
 * buffer to the canvas. Nearly all state is static and shared with RacerCar, which reads the track
 * and view tables and writes the lean, scroll, shake and boost fields. step moves the player, then
 * the rivals and items, re-sorts the order and ends with buildView, whose view blocks render then
 * draws far to near. Key events arrive on the AWT thread through setKey, which locks Game.class
 * like the loop's step and render block.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/** The racing game: start, window, loop, track, view, drawing and screens. */
final class Game
{
	/**
	 * Canvas and back buffer size in pixels; sx puts world x 0 at column 120, half of this width.
	 */
	static final int WIDTH = 240;
	static final int HEIGHT = 320;
	// One step is 50 ms: 20 steps a second, each 204 time units of 4096 to the second.
	static final int STEP_MS = 50;
	/**
	 * Integer division drops the .8, so 20 steps add to 4080, not 4096; a 3 * 4096 timer needs 61
	 * steps (12288 - 60 * 204 = 48 is still above zero).
	 */
	static final int DT = 4096 * STEP_MS / 1000;
	/**
	 * World depth of one segment; buildView reads trackOffset as 256ths of it.
	 */
	static final int SEGMENT_DEPTH = 630;
	/**
	 * Subtracted from every view block's height, so the road sits this far below the eye.
	 */
	static final int CAMERA_HEIGHT = 900;
	// How much a segment's curve turns the road ahead, in world x per segment.
	static final int CURVE_BEND = 6;
	/**
	 * Depth at or before which nothing is drawn; road strips that cross it are cut back to it.
	 */
	static final int NEAR = 60;
	/**
	 * Values for screen and nextScreen; step and drawHud compare against these three.
	 */
	static final int SCREEN_RACE = 44;
	static final int SCREEN_CRASH = 48;
	static final int SCREEN_RESULTS = 60;
	/**
	 * Indexed by startTrick's argument, which must be 0..4.
	 */
	static final String[] TRICKS = { "HANDSTAND", "NO HANDS", "SUPERMAN", "HEEL CLICK", "SPIN" };

	// track
	static int trackId;
	/**
	 * From the track record; the race ends once the player's lap exceeds it.
	 */
	static int totalLaps;
	static int trackLength;
	/**
	 * Per-segment tables, each of length trackLength, filled by loadTrack from the seg records in
	 * file order.
	 */
	static int[] curve;
	static int[] slope;
	static int[] segmentFlags;
	static int[] edgeFlags;
	/**
	 * One word per segment: the high nibble is the kind (0x1000 object, 0x3000 shape, 0x4000
	 * item), the low bits an id; a later placement on the same segment replaces an earlier one.
	 */
	static short[] segmentObjects;
	static short[] shapeOffsets;
	static int[] surfaceType;
	static int[] sideLeft;
	static int[] sideRight;
	/**
	 * Indexed by surface type, so a dusty record or surface type of 16 or more throws.
	 */
	static boolean[] dustySurface = new boolean[16];
	/**
	 * Indexed by placement id, the order of object, item and shape records in the file; a shape
	 * takes an id too but leaves its slots at 0.
	 */
	static short[] objectX;
	static int[] objectType;
	/**
	 * 256-entry tables indexed by the type number of objecttype and itemtype records.
	 */
	static int[] objectWidth = new int[256];
	static int[] objectBehavior = new int[256];
	static int[][] objectEffect = new int[256][];
	static int[][] spawnInfo = new int[256][];
	static int[] spawnHeight = new int[256];
	static int[] shapePartCount = new int[128];
	static short[][][] shapeParts = new short[128][][];
	/**
	 * Each schedule holds its word count at [0] and the words from [1].
	 */
	static int[][] shapeSchedules = new int[16][];

	// road and view
	static int roadHalfWidth = 600;
	static int laneWidth = 200;
	static int shoulderWidth = 100;
	/**
	 * Projection: x 600 at depth 630 lands at column 120 + 600 * 120 / 630 = 234.
	 */
	static int focalLength = 120;
	static int horizonY = 120;
	/**
	 * Twenty view blocks, one per segment from the camera onward; the D arrays hold the step
	 * across a block times 16.
	 */
	static int[] sectionStart = new int[20];
	static int[] viewX = new int[20];
	static int[] viewY = new int[20];
	static int[] viewZ = new int[20];
	static int[] viewDX = new int[20];
	static int[] viewDY = new int[20];
	static int[] viewDZ = new int[20];
	static int[] leftDrop = new int[20];
	static int[] rightDrop = new int[20];

	// race
	static RacerCar player;
	/**
	 * Mirrors the player's place each step and is drawn below the player while it is off the
	 * ground.
	 */
	static RacerCar shadow;
	static RacerCar[] rivals;
	static int rivalCount;
	/**
	 * Pool of five item cars; step moves and tests only the active ones.
	 */
	static RacerCar[] items;
	static int activeRivals;
	static int maxActiveRivals;
	static int playerRank;
	/**
	 * -1 is the player, otherwise a rival index; finishTimes holds race time in ms.
	 */
	static int[] finishOrder;
	static long[] finishTimes;
	static int finishCount;
	/**
	 * Milliseconds, STEP_MS per step, frozen once the race ends.
	 */
	static long raceTime;
	/**
	 * Holds the time into the current lap, not the race start.
	 */
	static long startTime;
	static long targetTime;
	static long lapStart;
	static boolean raceEnded;
	static int crashCount;
	static int bonusScore;
	static int frameCount;
	/**
	 * Range-checked in start: gameMode 0..4, difficulty 0..2.
	 */
	static int gameMode;
	static int difficulty;
	static int aggression;
	static int boostRate;
	static long slowdownTime;
	static boolean replaying;
	/**
	 * Added to the two seconds that the crash screen lasts.
	 */
	static int crashDelay;
	static int screen;
	static int nextScreen;
	static int screenTimer;

	// options
	static String trackFile;
	static boolean demoMode;
	static boolean autoPilot;
	static int[] demoSettings = new int[1];
	static boolean shrinkRivals;
	static boolean growRivals;
	static boolean fragileRivals;

	// written by RacerCar
	static int lean;
	static int leanTarget;
	static int leanMomentum;
	static int leanRecover;
	static int leanThreshold;
	static int leanDisplay;
	static int curveStrain;
	static int totalCurve;
	static int totalSlope;
	static int skyScroll;
	static int groundScroll;
	static int cameraDrop;
	static int boostMeter;
	static int shakeTime;
	/**
	 * Flipped each step while shaking, so the vertical offset alternates.
	 */
	static int shakeSign = 1;
	static int shakeX;
	static int shakeY;

	// keys: 1 on the step a key goes down, counting up while held, -1 on the step after it comes up
	static byte[] keys = new byte[11];
	/**
	 * Written on the AWT thread by setKey; pressed stays latched until step reads it.
	 */
	static boolean[] held = new boolean[11];
	static boolean[] pressed = new boolean[11];

	// drawing
	static BufferedImage backBuffer;
	static Graphics graphics;
	static Sprite[] sprites;
	static Sprite[] effectSprites;
	/**
	 * The player's sprite set goes into sprites at this index.
	 */
	static int playerSpriteIndex = 1;
	static int playerPalette = 0;
	/**
	 * Set just before each car is drawn; drawCarSprite fills with it.
	 */
	static Color carColor = Color.white;
	static String message = "";
	static int messageSteps;
	/**
	 * Counts down from flashLength; render fades the flash in proportion.
	 */
	static int flashTime;
	static int flashLength = 1;
	static Color flashColor = Color.white;
	/**
	 * Ring of 32 particles, each x, y, vx, vy and steps left.
	 */
	static int[][] particles = new int[32][5];
	static int particleHead;

	/**
	 * Builds the window around the canvas and then never returns; the window's close button and
	 * Escape end the process.
	 */
	public static void main(String[] args) throws Exception
	{
		// Runs first so backBuffer exists before the loop copies it.
		start(args);
		Canvas canvas = new Canvas();
		canvas.setSize(WIDTH, HEIGHT);
		KeyAdapter keyboard = new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				setKey(e.getKeyCode(), true);
			}

			public void keyReleased(KeyEvent e)
			{
				setKey(e.getKeyCode(), false);
			}
		};
		// whichever of the two holds the focus hears the keys
		canvas.addKeyListener(keyboard);
		Frame frame = new Frame("Racer");
		frame.addKeyListener(keyboard);
		frame.add(canvas);
		frame.setResizable(false);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		// Sizes the frame to fit the 240 x 320 canvas.
		frame.pack();
		frame.setVisible(true);
		canvas.requestFocus();
		// fixed step: one step, then one drawing, every 50 ms
		long next = System.currentTimeMillis();
		while(true)
		{
			// Same lock as the static synchronized setKey, so key changes land between steps,
			// never inside one.
			synchronized(Game.class)
			{
				step();
				render();
			}
			// getGraphics gives null while the canvas is not displayable, so that frame is just
			// not copied.
			Graphics g = canvas.getGraphics();
			if(g != null)
			{
				g.drawImage(backBuffer, 0, 0, null);
				g.dispose();
			}
			// Keeps a fixed schedule; when a step runs late, wait is not positive and the schedule
			// restarts from now, so the loop never races to catch up.
			next += STEP_MS;
			long wait = next - System.currentTimeMillis();
			if(wait > 0)
				Thread.sleep(wait);
			else
				next = System.currentTimeMillis();
		}
	}

	/** Reads the options, loads the track and sets up the race; the window is main's. */
	static void start(String[] args) throws IOException
	{
		// Options are reset on every call, so flags from an earlier call do not carry over.
		trackFile = null;
		gameMode = 0;
		difficulty = 1;
		demoMode = false;
		autoPilot = false;
		demoSettings[0] = 1;
		shrinkRivals = false;
		growRivals = false;
		fragileRivals = false;
		// A value option takes the next word through ++i, so a missing value or a non-number
		// throws; any other word names the track file, and the last one wins.
		for(int i = 0; i < args.length; i++)
		{
			switch(args[i])
			{
				case "--mode":
					gameMode = Integer.parseInt(args[++i]);
					break;
				case "--difficulty":
					difficulty = Integer.parseInt(args[++i]);
					break;
				case "--demo":
					demoMode = true;
					autoPilot = true;
					demoSettings[0] = Integer.parseInt(args[++i]);
					break;
				case "--shrink":
					shrinkRivals = true;
					break;
				case "--grow":
					growRivals = true;
					break;
				case "--fragile":
					fragileRivals = true;
					break;
				default:
					trackFile = args[i];
			}
		}
		if(gameMode < 0 || gameMode > 4 || difficulty < 0 || difficulty > 2)
			throw new IllegalArgumentException("mode is 0..4 and difficulty 0..2");
		// With no file named, track.txt is read from the classpath; try-with-resources closes the
		// reader either way.
		try(BufferedReader in = trackFile == null ? new BufferedReader(new InputStreamReader(Game.class.getResourceAsStream("/track.txt")))
				: new BufferedReader(new FileReader(trackFile)))
		{
			loadTrack(in);
		}
		backBuffer = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		graphics = backBuffer.createGraphics();
		makeSprites();
		setupRace();
	}

	/** Reads the plain track format that the README describes. */
	static void loadTrack(BufferedReader in) throws IOException
	{
		// One entry per segment; a seg record with count n adds the same array n times.
		ArrayList<int[]> segs = new ArrayList<>();
		ArrayList<int[]> placed = new ArrayList<>();
		ArrayList<ArrayList<short[]>> parts = new ArrayList<>();
		for(int i = 0; i < 128; i++)
			parts.add(new ArrayList<>());
		// Clears the tables that records may leave unset, so a second load starts empty.
		java.util.Arrays.fill(objectEffect, null);
		java.util.Arrays.fill(spawnInfo, null);
		java.util.Arrays.fill(dustySurface, false);
		java.util.Arrays.fill(shapeSchedules, null);
		String line;
		while((line = in.readLine()) != null)
		{
			// Drops everything after #, trims and splits on spaces; a blank or comment-only line
			// gives an empty first word and is skipped.
			String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
			if(w[0].isEmpty())
				continue;
			int[] v = new int[w.length - 1];
			for(int i = 0; i < v.length; i++)
				v[i] = Integer.decode(w[i + 1]);
			switch(w[0])
			{
				case "track":
					// track record: id, laps, target lap time in ms.
					trackId = v[0];
					totalLaps = v[1];
					targetTime = v[2];
					break;
				case "seg":
					// seg record: count, curve, slope, segment flags, edge flags, surface, left
					// side, right side; fewer than eight numbers throws.
					for(int i = 0; i < v[0]; i++)
						segs.add(v);
					break;
				case "object":
				case "item":
				case "shape":
					// Kept as {kind letter, segment, x or shape id, type or offset, mirror flag};
					// the fifth number is optional.
					placed.add(new int[] { w[0].charAt(0), v[0], v[1], v[2], v.length > 3 ? v[3] : 0 });
					break;
				case "objecttype":
					objectWidth[v[0]] = v[1];
					objectBehavior[v[0]] = v[2];
					// Effect values need both numbers; with only four numbers the type has no
					// effect.
					objectEffect[v[0]] = v.length > 4 ? new int[] { v[3], v[4] } : null;
					break;
				case "itemtype":
					spawnInfo[v[0]] = new int[] { v[0], v[1] };
					spawnHeight[v[0]] = v[2];
					break;
				case "part":
					short[] part = new short[v.length - 1];
					for(int i = 1; i < v.length; i++)
						part[i - 1] = (short)v[i];
					parts.get(v[0]).add(part);
					break;
				case "schedule":
					shapeSchedules[v[0]] = new int[v.length];
					// For example "schedule 2 0x1234 0x88" stores {2, 0x1234, 0x88} in slot 2.
					shapeSchedules[v[0]][0] = v.length - 1;
					System.arraycopy(v, 1, shapeSchedules[v[0]], 1, v.length - 1);
					break;
				case "dusty":
					for(int s : v)
						dustySurface[s] = true;
					break;
				default:
					// Any other first word stops the whole load.
					throw new IOException("unknown track record: " + w[0]);
			}
		}
		trackLength = segs.size();
		curve = new int[trackLength];
		slope = new int[trackLength];
		segmentFlags = new int[trackLength];
		edgeFlags = new int[trackLength];
		surfaceType = new int[trackLength];
		sideLeft = new int[trackLength];
		sideRight = new int[trackLength];
		segmentObjects = new short[trackLength];
		shapeOffsets = new short[trackLength];
		for(int i = 0; i < trackLength; i++)
		{
			int[] s = segs.get(i);
			curve[i] = s[1];
			slope[i] = s[2];
			segmentFlags[i] = s[3];
			edgeFlags[i] = s[4];
			surfaceType[i] = s[5];
			sideLeft[i] = s[6];
			sideRight[i] = s[7];
		}
		objectX = new short[placed.size()];
		objectType = new int[placed.size()];
		// id is the index in placed, so it follows file order across all three kinds.
		for(int id = 0; id < placed.size(); id++)
		{
			int[] p = placed.get(id);
			if(p[0] == 's')
			{
				// a track shape: 0x3000 | shape, 0x800 when mirrored
				segmentObjects[p[1]] = (short)(0x3000 | p[2] | (p[4] != 0 ? 0x800 : 0));
				shapeOffsets[p[1]] = (short)p[3];
				continue;
			}
			// drawBlock reads the id back through the mask 0x7ff.
			segmentObjects[p[1]] = (short)((p[0] == 'o' ? 0x1000 : 0x4000) | id);
			objectX[id] = (short)p[2];
			objectType[id] = p[3];
		}
		// Freezes each shape's part list; shapes with no part records get count 0.
		for(int i = 0; i < 128; i++)
		{
			shapePartCount[i] = parts.get(i).size();
			shapeParts[i] = parts.get(i).toArray(new short[0][]);
		}
	}

	static void makeSprites()
	{
		sprites = new Sprite[64];
		// Generic 20 x 20 boxes, palette cycling with i & 7.
		for(int i = 0; i < sprites.length; i++)
			sprites[i] = new Sprite(4, 4, 20, 20, i & 7);
		// the player's set: 0..16 lean, 17..19 boost, 20..29 side-steps and hits, 30..33 stop, start and
		// bounce, 34..48 tricks, 50..54 crashes, 55 in the air, 56 grip loss
		Sprite set = new Sprite(57, 3, 22, 44, playerPalette);
		for(int a = 0; a <= 16; a++)
		{
			set.frames[a] = 1;
			set.shifts[a] = a - 8;
		}
		// side-steps and side hits lean the top of the box toward their side
		for(int a = 20; a <= 29; a++)
			set.shifts[a] = a < 24 || a == 29 ? -8 : 8;
		for(int a = 34; a <= 48; a++)
		{
			set.widths[a] = 34;
			set.heights[a] = 50;
		}
		for(int a = 50; a <= 54; a++)
		{
			set.widths[a] = 44;
			set.heights[a] = 14;
		}
		// Also reachable as RacerCar.animSet, so both use the same set.
		sprites[playerSpriteIndex] = set;
		sprites[34] = new Sprite(2, 4, 30, 30, 5);
		effectSprites = new Sprite[] { new Sprite(1, 1, 10, 10, 5) };
		RacerCar.animSet = set;
		RacerCar.boostSprite = new Sprite(4, 4, 8, 8, 2);
		RacerCar.shadowSprite = new Sprite(1, 1, 28, 6, 7);
		RacerCar.skidSamples = new byte[10][1];
	}

	/** Puts the player and the rivals on the grid before the line, lap 0. */
	static void setupRace()
	{
		lean = leanTarget = leanMomentum = leanRecover = leanDisplay = 0;
		curveStrain = totalCurve = totalSlope = skyScroll = groundScroll = cameraDrop = boostMeter = 0;
		shakeTime = flashTime = messageSteps = 0;
		raceTime = startTime = lapStart = slowdownTime = 0;
		raceEnded = false;
		replaying = false;
		crashCount = bonusScore = frameCount = finishCount = 0;
		screen = SCREEN_RACE;
		// Difficulty 0, 1, 2 gives 10, 25, 45.
		aggression = new int[] { 10, 25, 45 }[difficulty];
		boostRate = 200;
		RacerCar.boostCharge = 0;
		RacerCar.boosted = false;
		RacerCar.trickArmed = false;
		RacerCar.flashTimer = 0;
		RacerCar.aiWins = 0;
		RacerCar.replaySpeed = -1;
		for(int i = 0; i < 15; i++)
			RacerCar.dustLife[i] = 0;
		for(int[] p : particles)
			p[4] = 0;

		player = new RacerCar(0);
		// Speed per gear; gears 1 and 4 become the shared speed limits below.
		player.gearTargets = new int[] { 0, 182044, 227555, 261688, 295822 };
		player.shapeData = new short[16];
		player.shapeData[0] = 512;
		player.shapeData[1] = 128;
		player.shapeData[8] = 60;
		player.shapeData[13] = 150;
		player.extras = new int[0];
		player.sideVel = 20;
		// -1 marks the player in finishOrder and name.
		player.index = -1;
		setFigures(player);
		RacerCar.speedMin = player.gearTargets[1];
		RacerCar.speedMax = player.gearTargets[4];
		// Lap 0, two segments before the line.
		player.initCar(0, trackLength - 2, 0, 0);
		player.resetAnim(30);
		player.active = true;

		// one rival in modes 1 and 3, five otherwise; all of them start in the pack near the player
		rivalCount = gameMode == 1 || gameMode == 3 ? 1 : 5;
		rivals = new RacerCar[rivalCount];
		maxActiveRivals = rivalCount;
		activeRivals = rivalCount;
		// The player starts last: with five rivals, 6 of 6; rank counts from 0.
		playerRank = rivalCount + 1;
		player.rank = rivalCount;
		for(int i = 0; i < rivalCount; i++)
		{
			RacerCar r = rivals[i] = new RacerCar(1);
			r.copyFrom(player);
			setFigures(r);
			r.index = i;
			r.rank = i;
			// Spreads the rivals over four phases; difficulty 1 gives rival 0 phase 1.
			r.aiPhase = (i + difficulty) % 4;
			// Difficulty 1, rival 1: 96 + 3 + 2 = 101 percent of gear 1, 182044 * 101 / 100 =
			// 183864.
			r.maxSpeed = player.gearTargets[1] * (96 + 3 * difficulty + 2 * (i % 3)) / 100;
			// Two rivals per row: rivals 0 and 1 at 200, 2 and 3 at 400, 4 at 600.
			r.initCar(0, trackLength - 2, 0, 200 + 200 * (i / 2));
			// Even rivals start left of centre, odd ones right.
			r.posX = i % 2 == 0 ? -300 : 300;
			r.prevPosX = r.posX;
			r.active = true;
			r.counted = true;
		}
		finishOrder = new int[rivalCount + 1];
		finishTimes = new long[rivalCount + 1];
		items = new RacerCar[5];
		for(int i = 0; i < 5; i++)
		{
			items[i] = new RacerCar(4);
			items[i].floatTimer = -1;
			items[i].clearSkid();
		}
		shadow = new RacerCar(7);
		// Fills the view blocks so the first render has a road.
		buildView();
	}

	private static void setFigures(RacerCar car)
	{
		car.accelRate = 2048;
		car.brakeRate = 90000;
		car.maxNitro = 4096;
		car.resetNitro();
		car.clearSkid();
	}

	/**
	 * Maps a key to its slot; no key here maps to slot 6.
	 */
	static synchronized void setKey(int code, boolean down)
	{
		int k;
		switch(code)
		{
			case KeyEvent.VK_ENTER: k = 0; break;
			case KeyEvent.VK_UP: case KeyEvent.VK_W: k = 1; break;
			case KeyEvent.VK_DOWN: case KeyEvent.VK_S: k = 2; break;
			case KeyEvent.VK_LEFT: case KeyEvent.VK_A: k = 3; break;
			case KeyEvent.VK_RIGHT: case KeyEvent.VK_D: k = 4; break;
			case KeyEvent.VK_SPACE: k = 5; break;
			case KeyEvent.VK_Q: k = 7; break;
			case KeyEvent.VK_E: k = 8; break;
			case KeyEvent.VK_Z: k = 9; break;
			case KeyEvent.VK_X: k = 10; break;
			case KeyEvent.VK_ESCAPE: System.exit(0); return;
			default: return;
		}
		held[k] = down;
		if(down)
			pressed[k] = true;
	}

	/** One step of the game. */
	static void step() throws Exception
	{
		// a key pressed and let go between two steps still counts as down for one step
		for(int k = 0; k < keys.length; k++)
		{
			boolean down = held[k] || pressed[k];
			pressed[k] = false;
			// Held for three steps a key reads 1, 2, 3, then -1 the step after release and 0 after
			// that; the cap of 127 keeps the byte from wrapping.
			keys[k] = down ? (byte)(keys[k] <= 0 ? 1 : Math.min(127, keys[k] + 1)) : (byte)(keys[k] > 0 ? -1 : 0);
		}
		// Counts every step, whatever the screen.
		frameCount++;
		// While the crash screen shows, only its timer runs and no car moves.
		if(screen == SCREEN_CRASH)
		{
			screenTimer -= DT;
			if(screenTimer <= 0)
				backOnRoad();
			return;
		}
		if(screen == SCREEN_RESULTS)
		{
			// Only the step on which Enter goes down restarts.
			if(keys[0] == 1)
			{
				// leaving the race frees the cars' tables; the next race builds new ones
				player.releaseArrays();
				for(RacerCar r : rivals)
					r.releaseArrays();
				setupRace();
			}
			return;
		}
		if(!raceEnded)
			raceTime += STEP_MS;
		if(messageSteps > 0)
			messageSteps--;
		if(flashTime > 0)
			flashTime -= DT;
		if(shakeTime > 0)
		{
			shakeTime -= DT;
			shakeSign = -shakeSign;
		}
		for(int[] p : particles)
		{
			// Each live particle moves, and vy grows by one a step, pulling it down over its eight
			// steps.
			if(p[4] > 0)
			{
				p[4]--;
				p[0] += p[2];
				p[1] += p[3]++;
			}
		}
		// dust fades here during the race; after it RacerCar's own smoke step ages it
		for(int i = 0; i < 15 && !raceEnded; i++)
			if(RacerCar.dustLife[i] > 0)
				RacerCar.dustLife[i] -= DT;

		player.tickPhysics(DT);
		// The lap-time clock restarts on the step the player's lap changes.
		if(player.lap != player.prevLap)
			lapStart = raceTime;
		// the pace rival of mode 3 reads the time into the lap against the lap target
		startTime = raceTime - lapStart;
		player.checkScenery();
		player.tickState(DT);
		// If the screen is no longer the race, the rest of the world waits this step.
		if(screen != SCREEN_RACE)
			return;
		for(RacerCar r : rivals)
		{
			if(!r.active)
				continue;
			r.tickAi(DT);
			r.checkScenery();
			// Each rival tests the player and every other active rival, so each pair of rivals is
			// tested twice, once from each side.
			r.checkCollision(player);
			for(RacerCar other : rivals)
				if(other != r && other.active)
					r.checkCollision(other);
			r.tickState(DT);
		}
		for(RacerCar item : items)
		{
			if(item.active)
			{
				// Items are tested against the player only.
				item.update(DT);
				item.checkCollision(player);
			}
		}
		for(int i = 0; i < rivalCount; i++)
		{
			// Each pair of cars is compared once: the player with each rival, and each rival with
			// every later one.
			player.swapOrder(rivals[i]);
			for(int j = i + 1; j < rivalCount; j++)
				rivals[i].swapOrder(rivals[j]);
		}
		buildView();
		// The player's finish goes in with index -1, and results follow about three seconds later.
		if(!raceEnded && player.lap > totalLaps)
		{
			raceEnded = true;
			finishOrder[finishCount] = -1;
			finishTimes[finishCount] = raceTime;
			finishCount++;
			screenTimer = 3 * 4096;
		}
		else if(raceEnded)
		{
			screenTimer -= DT;
			if(screenTimer <= 0)
				setScreen(SCREEN_RESULTS, SCREEN_RACE);
		}
	}

	/** Rebuilds the 20 view blocks from the camera, one segment behind the player and centred on it. */
	static void buildView()
	{
		// The camera sits on the segment before the player's, and at segment 0 falls back to the
		// last segment of the previous lap.
		int camSeg = player.trackIndex - 1;
		int camLap = player.lap;
		if(camSeg < 0)
		{
			camSeg += trackLength;
			camLap--;
		}
		int off = player.trackOffset;
		int x = 0;
		int y = 0;
		// the road runs straight ahead at the player's point; curves bend it from there on
		int dir = curve[camSeg] * CURVE_BEND;
		int playerGround = 0;
		for(int i = 0; i < 20; i++)
		{
			int seg = (camSeg + i) % trackLength;
			// Minus binds tighter than &, so the index is (512 - slope) & 0x7ff, always inside the
			// 2048-entry range.
			int rise = Util.cosine[512 - slope[seg] & 0x7ff] * 256 >> 12;
			// Block 1 is the player's segment: x and direction restart at 0 here, and playerGround
			// is the height at the player's offset into it.
			if(i == 1)
			{
				x = 0;
				dir = 0;
				playerGround = y + rise * off / 256;
			}
			sectionStart[i] = seg;
			viewX[i] = x;
			viewY[i] = y;
			// With offset 128, block 0 starts at depth -315 and block 1 at 315.
			viewZ[i] = i * SEGMENT_DEPTH - off * SEGMENT_DEPTH / 256;
			viewDX[i] = dir * 16;
			viewDY[i] = rise * 16;
			viewDZ[i] = SEGMENT_DEPTH * 16;
			leftDrop[i] = sideLeft[seg];
			rightDrop[i] = sideRight[seg];
			x += dir;
			y += rise;
			// Each segment's curve turns the direction used by the blocks after it.
			dir -= curve[seg] * CURVE_BEND;
		}
		// Block 0 is placed so that its far end meets block 1's start at x 0.
		viewX[0] = -viewDX[0] / 16;
		for(int i = 0; i < 20; i++)
		{
			viewX[i] -= player.posX;
			// Centres the view on the player's side position and ground height.
			viewY[i] += cameraDrop - playerGround - CAMERA_HEIGHT;
		}
		shadow.lap = player.lap;
		shadow.trackIndex = player.trackIndex;
		shadow.trackOffset = player.trackOffset;
		shadow.posX = player.posX;
		// base is the camera's segment counted from the race start; a car on lap 2, segment 9 with
		// base 205 on a 100-segment track gets block 4, and only blocks 0..19 are drawn.
		int base = camLap * trackLength + camSeg;
		player.blockIndex = player.lap * trackLength + player.trackIndex - base;
		shadow.blockIndex = player.blockIndex;
		for(RacerCar r : rivals)
			r.blockIndex = r.lap * trackLength + r.trackIndex - base;
		for(RacerCar item : items)
			item.blockIndex = item.lap * trackLength + item.trackIndex - base;
	}

	private static void backOnRoad()
	{
		// the player goes on from where the crash coasted to, with full nitro
		player.initCar(RacerCar.replayLap, RacerCar.replayTrackIndex, RacerCar.replayOffset, 0);
		player.resetNitro();
		player.clearSkid();
		lean = leanTarget = leanMomentum = leanRecover = 0;
		cameraDrop = 0;
		replaying = false;
		screen = nextScreen;
		buildView();
	}

	static void setScreen(int screen, int next)
	{
		Game.screen = screen;
		nextScreen = next;
		if(screen == SCREEN_CRASH)
		{
			replaying = true;
			// Crash delay plus two seconds of time units before backOnRoad.
			screenTimer = crashDelay + 2 * 4096;
		}
	}

	static void showOvertake(int which, int steps)
	{
		showMessage(which == 0 ? "OVERTAKEN!" : "YOU PASSED!", steps);
	}

	static void onCrash()
	{
		showMessage("RIVAL WRECKED!", 40);
	}

	static void onRampJump()
	{
		showMessage("JUMP!", 30);
	}

	static void startTrick(int n)
	{
		showMessage(TRICKS[n], 30);
	}

	private static void showMessage(String text, int steps)
	{
		message = text;
		messageSteps = steps;
	}

	/** A screen flash of colour (a, b, c), each 0..4, fading over time units. */
	static void startEffect(int time, int a, int b, int c)
	{
		flashTime = time;
		flashLength = time;
		// Each level 0..4 becomes 0..252 per channel.
		flashColor = new Color(a * 63, b * 63, c * 63);
	}

	static void shakeCamera(int x, int y)
	{
		shakeX = x;
		shakeY = y;
	}

	static void spawnParticle(int x, int y, int vx, int vy)
	{
		// After 32 particles the oldest slot is reused; each lives 8 steps.
		particles[particleHead] = new int[] { x, y, vx, vy, 8 };
		particleHead = (particleHead + 1) % particles.length;
	}

	/** Placeholder car, 22 x 44 at scale 4096, anchored at its bottom centre; frame 2 lies flat, 91 and on are items. */
	static void drawCarSprite(int frame, int scale, int x, int y, int flip)
	{
		int w = frame >= 91 ? 14 : frame == 2 ? 44 : 22;
		int h = frame >= 91 ? 14 : frame == 2 ? 14 : 44;
		// Scale 4096 is full size, so 2048 gives an 11 x 22 box; never smaller than 1 pixel.
		w = Math.max(1, w * scale >> 12);
		h = Math.max(1, h * scale >> 12);
		// Items take one of the eight palette colours by frame - 91.
		graphics.setColor(frame >= 91 ? Sprite.colors[(frame - 91) % 8] : carColor);
		graphics.fillRect(x - w / 2, y - h, w, h);
		if(frame == 1)
		{
			// leaning: a dark side toward the lean
			graphics.setColor(Color.black);
			graphics.fillRect(flip != 0 ? x + w / 4 : x - w / 2, y - h, w / 4, h / 2);
		}
	}

	/** An icon box; anchor 36 puts (x, y) at its bottom left. */
	static void drawImage(int id, int frame, int x, int y, int anchor)
	{
		graphics.setColor(Sprite.colors[id % 8]);
		graphics.fillRect(x, (anchor & 32) != 0 ? y - 10 : y, 10, 10);
	}

	private static int sx(int x, int z)
	{
		// Perspective: x is scaled by focalLength / z around column 120; z must not be 0, and
		// callers keep it above NEAR.
		return 120 + x * focalLength / z;
	}

	private static int sy(int y, int z)
	{
		// World y grows upward, screen y downward, hence the minus.
		return horizonY - y * focalLength / z;
	}

	private static void quad(Color c, int xa0, int xa1, int ya, int za, int xb0, int xb1, int yb, int zb)
	{
		// Trapezoid with its near edge at depth za and far edge at zb.
		graphics.setColor(c);
		graphics.fillPolygon(new int[] { sx(xa0, za), sx(xa1, za), sx(xb1, zb), sx(xb0, zb) },
				new int[] { sy(ya, za), sy(ya, za), sy(yb, zb), sy(yb, zb) }, 4);
	}

	private static void box(Color c, int x0, int x1, int y0, int y1, int z)
	{
		// Anything at or before NEAR is skipped, which also keeps z from being 0.
		if(z <= NEAR)
			return;
		graphics.setColor(c);
		int left = sx(x0, z);
		int top = sy(y1, z);
		graphics.fillRect(left, top, Math.max(1, sx(x1, z) - left), Math.max(1, sy(y0, z) - top));
	}

	/**
	 * Painter's order: blocks from 19 down to 0, each with the cars on it, so nearer road covers
	 * farther cars.
	 */
	static void render() throws Exception
	{
		Graphics g = graphics;
		int dx = shakeTime > 0 ? shakeX : 0;
		// shakeTime 4096 gives a 2-pixel offset whose sign alternates each step, plus shakeY.
		int dy = shakeTime > 0 ? (shakeTime >> 11) * shakeSign + shakeY : 0;
		g.translate(dx, dy);
		g.setColor(new Color(0x70a8e8));
		g.fillRect(-4, -4, WIDTH + 8, HEIGHT + 8);
		g.setColor(new Color(0x507050));
		for(int i = 0; i < 6; i++)
			g.fillRect(Math.floorMod(i * 53 - skyScroll, 300) - 30, horizonY - 14 - i % 3 * 6, 40, 30);
		g.setColor(new Color(0x3c8c3c));
		g.fillRect(-4, horizonY, WIDTH + 8, HEIGHT);
		for(int i = 19; i >= 0; i--)
		{
			drawBlock(i);
			for(int k = 0; k < rivalCount; k++)
			{
				RacerCar r = rivals[k];
				carColor = Sprite.colors[1 + k % 5];
				if(r.active && r.blockIndex == i && r.prepareDraw(i))
					r.draw();
			}
			for(RacerCar item : items)
				if(item.active && item.blockIndex == i && item.prepareDraw(i))
					item.draw();
			if(player.blockIndex == i)
			{
				carColor = new Color(0, 0, 0, 90);
				// The shadow goes first so the car covers it, and only while the player is in the
				// air.
				if(player.height > 0 && shadow.prepareDraw(i))
					shadow.draw();
				if(player.prepareDraw(i))
					player.draw();
			}
		}
		for(int i = 0; i < 15; i++)
		{
			if(RacerCar.dustLife[i] <= 0)
				continue;
			// A puff grows from 0 at full life to 12 at the end; at half life it is 6.
			int grown = 12 - 12 * RacerCar.dustLife[i] / Math.max(1, RacerCar.dustMaxLife[i]);
			g.setColor(RacerCar.dustKind[i] == 0 ? new Color(0xb09060) : Color.gray);
			g.fillRect(RacerCar.dustX[i] + RacerCar.dustDrift[i] * grown / 12 - 2 - grown / 2, RacerCar.dustY[i] - 4 - grown * 2, 4 + grown, 4 + grown);
		}
		g.setColor(new Color(0xc8a878));
		for(int[] p : particles)
			if(p[4] > 0)
				g.fillRect(p[0], p[1], 2, 2);
		// The offset is undone first, so the flash and HUD do not shake.
		g.translate(-dx, -dy);
		if(flashTime > 0)
		{
			// Alpha starts at 150 and falls linearly to 0.
			g.setColor(new Color(flashColor.getRed(), flashColor.getGreen(), flashColor.getBlue(), 150 * flashTime / flashLength));
			g.fillRect(0, 0, WIDTH, HEIGHT);
		}
		drawHud(g);
	}

	/** Road strip of view block i, its sides, its object and its shapes. */
	private static void drawBlock(int i)
	{
		int seg = sectionStart[i];
		int za = viewZ[i];
		int zb = za + viewDZ[i] / 16;
		// A block entirely behind the near plane draws nothing.
		if(zb <= NEAR)
			return;
		int xa = viewX[i];
		int ya = viewY[i];
		if(za < NEAR)
		{
			// clipped at the near plane
			xa += viewDX[i] / 16 * (NEAR - za) / SEGMENT_DEPTH;
			ya += viewDY[i] / 16 * (NEAR - za) / SEGMENT_DEPTH;
			za = NEAR;
		}
		int xb = viewX[i] + viewDX[i] / 16;
		int yb = viewY[i] + viewDY[i] / 16;
		// Colours alternate per segment, giving the stripes of kerbs, ground and dashed lane
		// lines.
		boolean odd = (seg & 1) != 0;
		int w = roadHalfWidth;
		int s = shoulderWidth;
		int far = 40000;
		quad(odd ? new Color(0x3c8c3c) : new Color(0x44a044), xa - far, xa + far, ya, za, xb - far, xb + far, yb, zb);
		// the verge a car may ride on beyond the kerb; a drop beside the road is a dark void
		quad(new Color(0xa09060), xa - w - 2 * s, xa + w + 2 * s, ya, za, xb - w - 2 * s, xb + w + 2 * s, yb, zb);
		if(leftDrop[i] < 0)
			quad(new Color(0x202840), xa - far, xa - w - s, ya, za, xb - far, xb - w - s, yb, zb);
		if(rightDrop[i] < 0)
			quad(new Color(0x202840), xa + w + s, xa + far, ya, za, xb + w + s, xb + far, yb, zb);
		// shoulders, with no kerb on an open edge
		int edge = edgeFlags[seg];
		Color kerb = odd ? Color.white : new Color(0xc03030);
		quad((edge & 1) != 0 ? new Color(0x8a7a50) : kerb, xa - w - s, xa - w, ya, za, xb - w - s, xb - w, yb, zb);
		quad((edge & 2) != 0 ? new Color(0x8a7a50) : kerb, xa + w, xa + w + s, ya, za, xb + w, xb + w + s, yb, zb);
		// Bits 6..8 of the flags pick a class: 128 and 448 draw black with no lane lines, 384
		// blue, 320 red, 192 brown; segment 0 is always white.
		int cls = segmentFlags[seg] & 0x1c0;
		Color road = seg == 0 ? Color.white : cls == 128 || cls == 448 ? Color.black : cls == 384 ? new Color(0x3050c0) : cls == 320 ? new Color(0x803030)
				: cls == 192 ? new Color(0x806040) : dustySurface[surfaceType[seg]] ? new Color(0xc0a070) : odd ? new Color(0x707070) : new Color(0x787878);
		quad(road, xa - w, xa + w, ya, za, xb - w, xb + w, yb, zb);
		// closed lanes are striped off
		int closedLeft = (edge >> 2 & 3) * laneWidth;
		int closedRight = (edge >> 4 & 3) * laneWidth;
		Color closed = odd ? new Color(0xe08020) : new Color(0x505050);
		if(closedLeft > 0)
			quad(closed, xa - w, xa - w + closedLeft, ya, za, xb - w, xb - w + closedLeft, yb, zb);
		if(closedRight > 0)
			quad(closed, xa + w - closedRight, xa + w, ya, za, xb + w - closedRight, xb + w, yb, zb);
		if(odd && cls != 128 && cls != 448)
			for(int lane = -w + laneWidth; lane < w; lane += laneWidth)
				quad(Color.white, xa + lane - 8, xa + lane + 8, ya, za, xb + lane - 8, xb + lane + 8, yb, zb);
		// Objects are drawn only when the block's near edge lies beyond NEAR.
		if(viewZ[i] <= NEAR)
			return;
		int object = segmentObjects[seg];
		int x = viewX[i];
		int y = viewY[i];
		int z = viewZ[i];
		if((object & 0xf000) == 0x1000)
		{
			int id = object & 0x7ff;
			int type = objectType[id] & 0xff;
			int half = Math.max(20, objectWidth[type] / 2);
			// Objects with an effect are cyan; others take a colour from the low two behaviour
			// bits.
			Color c = objectEffect[type] != null ? new Color(0x40d0e0) : new Color[] { new Color(0x806050), new Color(0x604020), new Color(0x208020), new Color(0xe0e020) }[objectBehavior[type] & 3];
			// Behaviour 1 gives a low box, 20 high; others stand 260 high.
			box(c, x + objectX[id] - half, x + objectX[id] + half, y, y + (objectBehavior[type] == 1 ? 20 : 260), z);
		}
		if((object & 0xf000) == 0x3000)
		{
			drawShape(object & 0x7ff, shapeOffsets[seg], (object & 0x800) != 0, x, y, z);
			int flags = segmentFlags[seg];
			// Schedules only run on class-64 segments; the low four flag bits pick the slot.
			if(cls == 64 && shapeSchedules[flags & 0xf] != null)
			{
				int[] words = shapeSchedules[flags & 0xf];
				for(int n = 1; n <= words[0]; n++)
				{
					// Word bits: 9-15 shape, 5-8 period, 2-4 phase, 0-1 sides; 0xc45 draws shape 6
					// unmirrored where (seg + 1) % 2 == 0, and a period of 0 never draws.
					int period = words[n] >> 5 & 0xf;
					int sides = words[n] & 3;
					if(period > 0 && (seg + (words[n] >> 2 & 7)) % period == 0)
					{
						if((sides & 1) != 0)
							drawShape(words[n] >> 9 & 0x7f, 0, false, x, y, z);
						if((sides & 2) != 0)
							drawShape(words[n] >> 9 & 0x7f, 0, true, x, y, z);
					}
				}
			}
		}
	}

	/** A shape's parts as boxes; a touched trigger part lights its shape up. */
	private static void drawShape(int id, int offset, boolean flip, int x, int y, int z)
	{
		int lift = 0;
		boolean lit = false;
		// Parts run in order: kind 6 shifts the offset and kind 7 sets the lift for later boxes,
		// kind 1 draws a box from fields 1..4, and other kinds are skipped.
		for(int n = 0; n < shapePartCount[id]; n++)
		{
			short[] p = shapeParts[id][n];
			if(p[0] == 6)
			{
				offset += p[2];
				// Once a trigger part is touched, every box after it is lit.
				lit |= p[6] == 2 && p[5] != 0;
			}
			else if(p[0] == 7)
			{
				lift = p[2];
				lit |= p[6] == 2 && p[5] != 0;
			}
			else if(p[0] == 1)
			{
				// Mirroring flips the span: a part at 100 with width 50 covers 100..150, or
				// -150..-100 when mirrored.
				int x0 = flip ? -p[1] - offset - p[3] : p[1] + offset;
				box(lit ? new Color(0xffff60) : new Color(0x9090a0), x + x0, x + x0 + p[3], y + p[2] + lift, y + p[2] + lift + p[4], z);
			}
		}
	}

	private static void drawHud(Graphics g)
	{
		g.setColor(new Color(0, 0, 0, 140));
		g.fillRect(0, 0, WIDTH, 40);
		g.setColor(Color.white);
		// Clamped, so lap 0 on the grid reads 1 and a finished race reads totalLaps.
		int lap = Math.max(1, Math.min(totalLaps, player.lap));
		g.drawString("LAP " + lap + "/" + totalLaps + "  POS " + playerRank + "/" + (rivalCount + 1), 4, 12);
		// Mode 3 shows the lap time against the track's target.
		g.drawString(gameMode == 3 ? time(startTime) + "/" + time(targetTime) : time(raceTime), 168, 12);
		g.drawString(player.forwardSpeed / 1000 + " KM/H  SCORE " + bonusScore + "  KO " + crashCount, 4, 25);
		// nitro and engine heat bars, with the heat levels marked
		g.setColor(new Color(0x40c040));
		// Nitro 2048 of 4096 fills 50 of the 100 pixels.
		g.fillRect(4, 30, 100 * player.nitro / player.maxNitro, 6);
		// Heat in percent of 49152: a charge of 24576 shows 50, and anything past the charge stops
		// at 100.
		int heat = Math.min(100, 100 * RacerCar.boostCharge / 49152);
		g.setColor(heat >= BoostTable.levels[2] ? Color.red : Color.orange);
		g.fillRect(130, 30, heat, 6);
		g.setColor(Color.white);
		g.drawRect(4, 30, 100, 6);
		g.drawRect(130, 30, 100, 6);
		for(int level : BoostTable.levels)
			g.drawLine(130 + level, 30, 130 + level, 36);
		if(messageSteps > 0)
			centre(g, message, 80);
		if(screen == SCREEN_CRASH)
		{
			g.setColor(new Color(0, 0, 0, 170));
			g.fillRect(20, 120, 200, 60);
			g.setColor(Color.red);
			centre(g, "CRASHED!", 145);
			g.setColor(Color.white);
			centre(g, "back on the road soon", 165);
		}
		if(screen == SCREEN_RESULTS)
			drawResults(g);
	}

	/** Places: who finished, in order with times, then the rest by their race order. */
	private static void drawResults(Graphics g)
	{
		g.setColor(new Color(0, 0, 40, 220));
		g.fillRect(10, 60, 220, 200);
		g.setColor(Color.yellow);
		centre(g, "RESULTS", 80);
		g.setColor(Color.white);
		int place = 1;
		for(int n = 0; n < finishCount; n++)
			g.drawString(place++ + ". " + name(finishOrder[n]) + "  " + time(finishTimes[n]), 40, 80 + 16 * place);
		// Only rivals are placed by rank; any slot no rival holds stays null and is skipped.
		RacerCar[] cars = new RacerCar[rivalCount + 1];
		for(RacerCar r : rivals)
			cars[r.rank] = r;
		for(RacerCar car : cars)
			if(car != null && !finished(car.index))
				g.drawString(place++ + ". " + name(car.index) + "  " + (car.active ? "--" : "out"), 40, 80 + 16 * place);
		g.drawString("SCORE " + bonusScore + "  KO " + crashCount, 40, 100 + 16 * place);
		centre(g, "ENTER: race again", 250);
	}

	private static boolean finished(int index)
	{
		for(int n = 0; n < finishCount; n++)
			if(finishOrder[n] == index)
				return true;
		return false;
	}

	private static String name(int index)
	{
		// -1 is the player; rival 0 shows as "RIVAL 1".
		return index < 0 ? "YOU" : "RIVAL " + (index + 1);
	}

	private static String time(long ms)
	{
		// 83450 ms shows as 1:23.4: minutes, two-digit seconds and tenths.
		return ms / 60000 + ":" + String.format("%02d.%d", ms / 1000 % 60, ms / 100 % 10);
	}

	private static void centre(Graphics g, String text, int y)
	{
		// Centred on the 240-pixel width in the current font.
		g.drawString(text, (WIDTH - g.getFontMetrics().stringWidth(text)) / 2, y);
	}
}
