/*
 * Runs the game through its static entry points the way main does. Each test calls start, which
 * clears the key tables, begins a race and reseeds Util.rng so the steps that follow repeat from
 * run to run. Cars are then set in position with place, beside or reach, moved forward with steps,
 * hold or passSegment, and checked through Game and RacerCar fields. Drawing checks call
 * Game.render and count colours in Game.backBuffer. All of this state is static and shared across
 * tests, so every test must call start before anything else.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** What the game does, run through Game.start and Game.step as main runs them. */
class GameTest
{
	/**
	 * Forward speed the tests use as cruising pace. cruiseBoostAndBrake expects a car starting
	 * from zero to settle within a tenth of it, that is between 163840 and 200248.
	 */
	static final int CRUISE = 182044;

	static RacerCar start(String... args) throws Exception
	{
		// hold leaves a key set if an assertion fails partway, and rankFollowsPassing never
		// releases key 2. Clearing both tables here stops a key from carrying into the next race.
		Arrays.fill(Game.held, false);
		Arrays.fill(Game.keys, (byte)0);
		Game.start(args);
		// Seeding after start fixes the random sequence that the following steps draw from the
		// shared generator.
		Util.rng.setSeed(7);
		return Game.player;
	}

	/**
	 * Each step is one tick. The pace test's own figures make 100 steps equal to 5 s.
	 */
	static void steps(int n) throws Exception
	{
		for(int i = 0; i < n; i++)
			Game.step();
	}

	/**
	 * Presses a key for n steps and then releases it. In these tests 0 continues from the results,
	 * 1 boosts, 2 brakes, 3 and 4 lean left and right, 5 does a trick, 9 fires a weapon and 10
	 * side-steps.
	 */
	static void hold(int key, int n) throws Exception
	{
		Game.held[key] = true;
		steps(n);
		Game.held[key] = false;
	}

	/** Takes the rivals out, but for the ones named. */
	static void alone(int... keep)
	{
		// Every rival is switched off first, then the listed indexes are switched back on, so
		// alone() with no arguments leaves the player racing alone. activeRivals is left
		// unchanged.
		for(RacerCar r : Game.rivals)
			r.active = false;
		for(int k : keep)
			Game.rivals[k].active = true;
	}

	static void place(RacerCar car, int lap, int seg, int x, int forwardSpeed)
	{
		// posX and prevPosX are set together so the previous and current x agree. buildView is run
		// again so the view matches the new spot before the next step or render.
		car.initCar(lap, seg, 0, 0);
		car.posX = car.prevPosX = x;
		car.forwardSpeed = forwardSpeed;
		Game.buildView();
	}

	/** Rides at cruise from the segment before seg, at x, until past seg. */
	static void reach(int seg, int x) throws Exception
	{
		// Starting one segment back means the crossing into seg happens during a step rather than
		// during placement.
		place(Game.player, 1, seg - 1, x, CRUISE);
		passSegment(seg);
	}

	/** Steps until the player has passed segment seg, at most 40 steps. */
	static void passSegment(int seg) throws Exception
	{
		// The crossing is read from prevTrackIndex and trackIndex of a single step. For example,
		// placed at 3, passSegment(5) stops on the step where prevTrackIndex is 4 and trackIndex
		// is 5. A car already past seg runs all 40 steps.
		for(int i = 0; i < 40 && !(Game.player.prevTrackIndex < seg && Game.player.trackIndex >= seg); i++)
			Game.step();
	}

	static int pixels(int rgb, int x0, int y0, int x1, int y1)
	{
		// Counts only exact RGB matches inside the half-open box [x0,x1) by [y0,y1), so blended
		// pixels are not counted.
		int n = 0;
		for(int y = y0; y < y1; y++)
			for(int x = x0; x < x1; x++)
				if(Game.backBuffer.getRGB(x, y) == rgb)
					n++;
		return n;
	}

	// start

	@Test
	void startOpensTheRaceAndTheLoopRuns() throws Exception
	{
		RacerCar p = start();
		assertEquals(Game.SCREEN_RACE, Game.screen);
		assertEquals(420, Game.trackLength);
		assertEquals(5, Game.rivalCount);
		assertEquals(0, p.lap);
		// Forty steps carry the player from lap 0 across the line to lap 1.
		steps(40);
		assertEquals(2000, Game.raceTime);
		assertEquals(1, p.lap);
		Game.render();
		// More than 100 pixels of the player's palette colour in the 60 by 100 box near the bottom
		// centre count as the player's car being drawn.
		assertTrue(pixels(Sprite.colors[Game.playerPalette].getRGB(), 90, 200, 150, 300) > 100);
	}

	@Test
	void badOptionsAreRefused()
	{
		// A mode of 7 must fail as an argument error, and an unreadable track path as an I/O
		// error.
		assertTrue(assertThrows(() -> start("--mode", "7")) instanceof IllegalArgumentException);
		assertTrue(assertThrows(() -> start("no-such-track.txt")) instanceof java.io.IOException);
	}

	static Exception assertThrows(org.junit.jupiter.api.function.Executable e)
	{
		// Catches any Exception so callers can check its type with instanceof.
		return org.junit.jupiter.api.Assertions.assertThrows(Exception.class, e);
	}

	// driving

	@Test
	void cruiseBoostAndBrake() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 355, 0, 0);
		steps(160);
		assertTrue(Math.abs(p.forwardSpeed - CRUISE) < CRUISE / 10, "cruise " + p.forwardSpeed);
		// Twenty held steps of boost must both charge boostCharge and push speed above 200248,
		// which is 110% of cruise. Sixty steps of braking must then bring it below 45511.
		hold(1, 20);
		assertTrue(RacerCar.boostCharge > 0);
		assertTrue(p.forwardSpeed > CRUISE * 11 / 10);
		hold(2, 60);
		assertTrue(p.forwardSpeed < CRUISE / 4);
	}

	@Test
	void overheatingCrashes() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 355, 0, CRUISE);
		// Seventy held steps are still safe and twenty more crash, so the overheat point lies
		// between 70 and 90 steps. The crash clears boostCharge and leaves stateId at 0.
		hold(1, 70);
		assertFalse(p.crashed);
		hold(1, 20);
		assertTrue(p.crashed);
		assertEquals(0, p.stateId);
		assertEquals(0, RacerCar.boostCharge);
	}

	@Test
	void leanKeysSteerAndTheEdgeHolds() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 355, 0, CRUISE);
		hold(4, 6);
		assertTrue(p.posX > 30);
		// After 80 more steps of right lean, the car must sit between 600 and 740 rather than keep
		// moving out.
		hold(4, 80);
		assertTrue(p.posX <= 740 && p.posX > 600, "at the edge " + p.posX);
	}

	@Test
	void leanEasesBackFromTheLeft() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 355, 0, CRUISE);
		hold(3, 6);
		// Forty free steps after a short left lean bring leanTarget back to 0. The next 60 steps
		// may move the car less than 40 units.
		steps(40);
		assertEquals(0, Game.leanTarget);
		int x = p.posX;
		steps(60);
		assertTrue(Math.abs(p.posX - x) < 40, "drifted " + x + " to " + p.posX + " at segment " + p.trackIndex);
	}

	@Test
	void curvesAndHillsActOnTheCar() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 32, 0, CRUISE);
		steps(10);
		assertTrue(Game.lean > 0 && p.posX > 0);
		// 172941 is 95% of cruise. Segment 72 instead sets targetSpeed to 115%, which is 209350.
		assertEquals(CRUISE * 95 / 100, p.targetSpeed);
		place(p, 1, 57, 0, CRUISE);
		steps(1);
		assertEquals(CRUISE * 95 / 100, p.targetSpeed);
		place(p, 1, 72, 0, CRUISE);
		steps(1);
		assertEquals(CRUISE * 115 / 100, p.targetSpeed);
	}

	// laps, ranks, finish and results

	@Test
	void finishResultsAndRaceAgain() throws Exception
	{
		RacerCar p = start();
		alone(2);
		RacerCar r = Game.rivals[2];
		place(r, 3, 418, 0, CRUISE);
		place(p, 3, 414, 0, CRUISE);
		steps(10);
		// Rival 2 starts four segments further on and finishes first, but raceEnded waits until
		// the player finishes too.
		assertEquals(2, Game.finishOrder[0]);
		assertFalse(Game.raceEnded);
		steps(30);
		assertTrue(Game.raceEnded);
		// Rival 2's place holds its index, 2, while the player's later place holds -1.
		assertEquals(-1, Game.finishOrder[1]);
		assertTrue(Game.finishTimes[1] > Game.finishTimes[0]);
		steps(60);
		assertEquals(Game.SCREEN_RESULTS, Game.screen);
		Game.render();
		// One step of key 0 on the results screen builds a new race with a new player object. The
		// old object's gearTargets is left null.
		hold(0, 1);
		assertEquals(Game.SCREEN_RACE, Game.screen);
		assertNotSame(p, Game.player);
		assertNull(p.gearTargets);
		assertEquals(0, Game.player.lap);
	}

	@Test
	void rankFollowsPassing() throws Exception
	{
		RacerCar p = start();
		for(RacerCar r : Game.rivals)
			place(r, 1, 1, r.posX, CRUISE);
		place(p, 1, 4, 0, CRUISE);
		for(int i = 0; i < 20 && Game.playerRank > 1; i++)
			Game.step();
		assertEquals(1, Game.playerRank);
		// playerRank counts from 1, while p.rank counts from 0.
		assertEquals(0, p.rank);
		// a rival a segment ahead passes, though less far into its segment
		place(p, 1, 10, 0, 0);
		// The rival is one segment ahead but only 0 units into it, against the player's 200.
		// Segment order decides the result, so the rank drops to 2.
		place(Game.rivals[0], 1, 11, 300, 0);
		p.trackOffset = 200;
		Game.step();
		assertEquals(2, Game.playerRank);
		// Holding the brake until all five rivals pass ends at rank 6, which is p.rank 5.
		Game.held[2] = true;
		for(int i = 0; i < 300 && Game.playerRank < 6; i++)
			Game.step();
		assertEquals(6, Game.playerRank);
		assertEquals(5, p.rank);
	}

	// rivals

	@Test
	void rivalsLeaveAndJoinThePackByDistance() throws Exception
	{
		RacerCar p = start();
		alone(0);
		Game.activeRivals = 1;
		RacerCar r = Game.rivals[0];
		place(p, 1, 30, 0, CRUISE);
		place(r, 1, 60, 0, CRUISE);
		// A rival thirty segments ahead is dropped from the count, and activeRivals falls to 0.
		steps(1);
		assertFalse(r.counted);
		assertEquals(0, Game.activeRivals);
		// a free rival 21 segments ahead joins again
		place(r, 1, 52, 0, CRUISE);
		steps(1);
		assertTrue(r.counted);
		assertEquals(1, Game.activeRivals);
	}

	// fights

	/** Puts rival k beside the player, dx to its right, at the same speed. */
	static RacerCar beside(int k, int dx)
	{
		RacerCar p = Game.player;
		RacerCar r = Game.rivals[k];
		// Lap, segment and offset are copied together with their prev values, so the rival shares
		// the player's exact spot. Positive dx puts it to the right.
		r.lap = r.prevLap = p.lap;
		r.trackIndex = r.prevTrackIndex = p.trackIndex;
		r.trackOffset = r.prevTrackOffset = p.trackOffset;
		r.posX = r.prevPosX = p.posX + dx;
		r.forwardSpeed = p.forwardSpeed;
		r.aiPhase = 0;
		Game.buildView();
		return r;
	}

	@Test
	void sideStepsTakeGripThenWreck() throws Exception
	{
		RacerCar p = start();
		alone(0);
		place(p, 1, 360, 0, CRUISE);
		RacerCar r = beside(0, 150);
		// The first side-step only costs the rival grip and pushes the two cars apart to at least
		// 135 units.
		hold(10, 1);
		assertTrue(r.gripTimer > 0);
		assertTrue(r.nitro > 0);
		assertTrue(r.posX >= p.posX + 135, "pushed apart");
		steps(30);
		// A second side-step, 30 steps later, wrecks the rival, counts one crash and sets the
		// message.
		beside(0, 150);
		hold(10, 1);
		assertTrue(r.crashed);
		assertEquals(1, Game.crashCount);
		assertEquals("RIVAL WRECKED!", Game.message);
	}

	@Test
	void aWeaponWrecksAtOnce() throws Exception
	{
		RacerCar p = start();
		alone(0);
		place(p, 1, 360, 0, CRUISE);
		p.sideAnim = 1;
		p.sideCount = 2;
		RacerCar r = beside(0, -150);
		// With sideAnim 1 and sideCount 2, a weapon wrecks a rival on the left at once and uses up
		// one count.
		hold(9, 1);
		assertTrue(r.crashed);
		assertEquals(1, p.sideCount);
	}

	@Test
	void rivalsSideStepIntoThePlayerAndEachOther() throws Exception
	{
		RacerCar p = start();
		alone(0, 1, 2);
		place(p, 1, 360, 0, CRUISE);
		RacerCar r = beside(0, 150);
		// A negative lateralDrift moves the rival left into the player, and the player loses grip.
		r.lateralDrift = -8;
		steps(1);
		assertTrue(p.gripTimer > 0);
		// one rival's side-step into another takes all its nitro
		place(p, 1, 380, 0, CRUISE);
		RacerCar a = beside(1, -400);
		RacerCar b = beside(2, -250);
		// Rival b drifts left into rival a, 150 units further left, and a is wrecked.
		b.lateralDrift = -8;
		steps(1);
		assertTrue(a.crashed);
	}

	// items

	@Test
	void triggersSpawnItemsThatBobAndArePickedUp() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 3, -200, CRUISE);
		passSegment(5);
		RacerCar item = Game.items[0];
		assertTrue(item.active);
		// Passing segment 5 makes item 0 appear at segment 33, at the player's x of -200.
		assertEquals(33, item.trackIndex);
		assertEquals(-200, item.posX);
		int height = item.height;
		steps(2);
		assertTrue(item.height != height, "a ground item bobs");
		for(int i = 0; i < 80 && Game.bonusScore == 0; i++)
			Game.step();
		assertEquals(1000, Game.bonusScore);
		// A picked-up item stays active while floatTimer runs and is gone 30 steps later.
		assertTrue(item.floatTimer > 0 && item.active, "floats over the player");
		steps(30);
		assertFalse(item.active);
	}

	@Test
	void eachItemKindGivesItsEffect() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 360, 0, CRUISE);
		RacerCar item = Game.items[0];
		for(int kind = 0; kind <= 6; kind++)
		{
			// The item is placed 60 units ahead in the player's own segment, and each effect field
			// is reset after the check. In this table, kinds 0 and 1 score 1000 and 2500, kind 2
			// empties boostCharge, kinds 3 to 5 set sideAnim to kind - 2 (for example, kind 4
			// gives 2), and kind 6 starts recoverTimer.
			place(item, p.lap, p.trackIndex, 0, 0);
			item.trackOffset = p.trackOffset + 60;
			item.itemKind = kind;
			item.active = true;
			item.floatTimer = -1;
			RacerCar.boostCharge = 20000;
			Game.bonusScore = 0;
			steps(1);
			assertTrue(item.inCollision);
			assertEquals(kind == 0 ? 1000 : kind == 1 ? 2500 : 0, Game.bonusScore);
			assertEquals(kind == 2, RacerCar.boostCharge == 0);
			assertEquals(kind >= 3 && kind <= 5 ? kind - 2 : 0, p.sideAnim);
			assertEquals(kind == 6, p.recoverTimer > 0);
			p.sideAnim = p.sideCount = p.recoverTimer = 0;
		}
	}

	// scenery

	@Test
	void objectsActByTheirBehaviour() throws Exception
	{
		RacerCar p = start();
		alone();
		// Each reach lands the car on a segment whose object acts at that x. Segment 107 at -250
		// must drop speed below a third of cruise, and segment 111 at 250 below 60%.
		reach(107, -250);
		assertTrue(p.forwardSpeed < CRUISE / 3, "mud");
		reach(111, 250);
		assertTrue(p.forwardSpeed < CRUISE * 6 / 10, "bushes");
		reach(119, 0);
		assertTrue(Game.flashTime > 0 && RacerCar.flashTimer > 0, "effect");
		place(p, 1, 113, -350, CRUISE);
		Game.held[4] = true;
		passSegment(115);
		// Crossing segment 115 while leaning right must leave turnRate at exactly 100 times
		// steerAngle.
		assertTrue(p.steerAngle != 0 && p.turnRate == 100 * p.steerAngle, "bumper");
		Game.held[4] = false;
		reach(15, -450);
		assertTrue(p.crashed, "rock");
	}

	@Test
	void shapesPushPinchCrashAndTrigger() throws Exception
	{
		RacerCar p = start();
		alone();
		reach(25, 0);
		// Passing segment 25 sets this shapeParts entry to 1.
		assertEquals(1, Game.shapeParts[3][1][5]);
		reach(90, -680);
		// At -680 on segment 90, the car is held at -600 and given stateId 1.
		assertEquals(-600, p.posX);
		assertEquals(1, p.stateId);
		reach(170, -300);
		assertTrue(p.crashed, "gate");
		reach(345, -650);
		assertTrue(p.crashed, "tunnel mouth");
	}

	@Test
	void segmentClassesWallsLanesAndDrops() throws Exception
	{
		RacerCar p = start();
		alone();
		// A slow start at 30000 across segment 129 must give stateId 12.
		place(p, 1, 128, 0, 30000);
		steps(1);
		passSegment(129);
		assertEquals(12, p.stateId);
		reach(255, -380);
		// The bridge wall both crashes the car and turns its speed negative.
		assertTrue(p.crashed && p.forwardSpeed < 0, "bridge wall");
		place(p, 1, 240, -720, 0);
		steps(1);
		assertEquals(5, p.stateId);
		place(p, 1, 186, 0, CRUISE);
		hold(3, 30);
		// Leaning left on segment 186 stops the car at -540 at the furthest. Leaning right on
		// segment 216 stops it at 440 at the furthest.
		assertTrue(p.posX >= -540, "closed lane " + p.posX);
		place(p, 1, 216, 0, CRUISE);
		hold(4, 30);
		assertTrue(p.posX <= 440, "open edge " + p.posX);
	}

	@Test
	void aDustyStretchThrowsParticles() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 156, 0, CRUISE);
		hold(4, 4);
		// Index 4 of a particle above zero marks it as live. Particles are cleared before the
		// second stretch so leftovers from the first do not count.
		assertTrue(Arrays.stream(Game.particles).anyMatch(q -> q[4] > 0));
		place(p, 1, 356, 0, CRUISE);
		for(int[] q : Game.particles)
			q[4] = 0;
		hold(4, 4);
		assertFalse(Arrays.stream(Game.particles).anyMatch(q -> q[4] > 0));
	}

	// jumps and tricks

	/** Boosts from segment 110 until the ramp throws the player into the air. */
	static void launchBoosted(RacerCar p) throws Exception
	{
		// Holding boost one step at a time lets the loop stop on the first step with height above
		// zero.
		place(p, 1, 110, 0, CRUISE);
		for(int i = 0; i < 40 && p.height == 0; i++)
			hold(1, 1);
	}

	@Test
	void aBoostedRampJumpAllowsATrick() throws Exception
	{
		RacerCar p = start();
		alone();
		launchBoosted(p);
		assertTrue(p.launched);
		assertEquals("JUMP!", Game.message);
		steps(3);
		hold(3, 1);
		// Leaning left three steps into the air starts trick 0, named HANDSTAND. Holding key 5
		// until the landing crashes instead.
		assertEquals(0, p.trickIndex);
		assertEquals("HANDSTAND", Game.message);
		steps(40);
		assertFalse(p.crashed);
		assertEquals(0, p.height);
		assertTrue(p.trackIndex > 133, "cleared the pit");
	}

	@Test
	void landingInATrickCrashes() throws Exception
	{
		RacerCar p = start();
		alone();
		launchBoosted(p);
		steps(3);
		hold(5, 40);
		assertTrue(p.crashed);
	}

	@Test
	void anUnboostedLaunchIsOnlyAHop() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 124, 0, CRUISE);
		for(int i = 0; i < 20 && p.height == 0; i++)
			Game.step();
		assertFalse(p.launched);
		int peak = 0;
		for(int i = 0; i < 40; i++, Game.step())
			peak = Math.max(peak, p.height);
		// Without boost, the ramp gives a hop whose peak height lies strictly between 100 and 400,
		// with no crash.
		assertTrue(peak > 100 && peak < 400, "peak " + peak);
		assertFalse(p.crashed);
	}

	@Test
	void rivalsJumpTheRampToo() throws Exception
	{
		RacerCar p = start();
		alone(0);
		RacerCar r = Game.rivals[0];
		place(p, 1, 118, 0, CRUISE);
		place(r, 1, 124, 0, CRUISE);
		for(int i = 0; i < 20 && r.height == 0; i++)
			Game.step();
		assertTrue(r.launched && r.height > 0);
	}

	// crash and go on

	@Test
	void crashScreenThenBackOnTheRoad() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 355, 0, CRUISE);
		hold(1, 90);
		assertTrue(p.crashed);
		for(int i = 0; i < 400 && Game.screen == Game.SCREEN_RACE; i++)
			Game.step();
		assertEquals(Game.SCREEN_CRASH, Game.screen);
		assertTrue(Game.replaying);
		Game.render();
		// The replay segment is read before stepping, because the car must come back at that
		// segment with full nitro.
		int seg = RacerCar.replayTrackIndex;
		for(int i = 0; i < 60 && Game.screen == Game.SCREEN_CRASH; i++)
			Game.step();
		assertEquals(Game.SCREEN_RACE, Game.screen);
		assertFalse(p.crashed || Game.replaying);
		assertEquals(seg, p.trackIndex);
		assertEquals(p.maxNitro, p.nitro);
	}

	@Test
	void aFallOverADropMovesTheCamera() throws Exception
	{
		RacerCar p = start();
		alone();
		place(p, 1, 240, -720, 0);
		steps(8);
		// Eight steps of standing still at -720 on segment 240 crash the car and lower the camera.
		assertTrue(p.crashed && Game.cameraDrop > 0);
	}

	// modes and options

	@Test
	void modeOneHasOneRival() throws Exception
	{
		start("--mode", "1");
		assertEquals(1, Game.rivalCount);
		steps(1);
		assertEquals(1, Game.activeRivals);
	}

	@Test
	void modeTwoWreckedRivalsLeave() throws Exception
	{
		RacerCar p = start("--mode", "2");
		alone(0);
		place(p, 1, 360, 0, CRUISE);
		p.sideAnim = 1;
		p.sideCount = 2;
		RacerCar r = beside(0, 150);
		hold(10, 1);
		// In mode 2, a wrecked rival takes stateId 10, and within 150 steps it is taken out and
		// counted off.
		assertEquals(10, r.stateId);
		steps(150);
		assertFalse(r.active);
		assertEquals(Game.rivalCount - 1, Game.activeRivals);
	}

	@Test
	void modeThreePaceRivalRunsTheLapInTheTarget() throws Exception
	{
		RacerCar p = start("--mode", "3");
		steps(25);
		RacerCar r = Game.rivals[0];
		assertEquals(1, p.lap);
		assertEquals(1, r.lap);
		int from = r.trackIndex;
		steps(100);
		// 5 s of a 45 s lap of 420 segments
		int expected = 420 * 5000 / 45000;
		assertTrue(Math.abs(r.trackIndex - from - expected) < 6, "pace " + (r.trackIndex - from));
	}

	@Test
	void modeFourBoostsWithoutHeat() throws Exception
	{
		RacerCar p = start("--mode", "4");
		alone();
		place(p, 1, 355, 0, CRUISE);
		hold(1, 60);
		assertFalse(p.crashed);
		// In mode 4, boostCharge ends at 0xbfff, or 49151, after 60 steps without a crash.
		assertEquals(0xbfff, RacerCar.boostCharge);
	}

	@Test
	void demoDrivesItselfAndMayHaveNoItems() throws Exception
	{
		RacerCar p = start("--demo", "0");
		assertTrue(Game.autoPilot);
		alone();
		place(p, 1, 3, 300, CRUISE);
		steps(60);
		// In demo 0, the autopilot steers from 300 back to within 100 of the middle and no item
		// appears. Demo 1 spawns item 0 within 10 steps.
		assertTrue(Math.abs(p.posX) < 100, "back to the middle " + p.posX);
		assertFalse(Arrays.stream(Game.items).anyMatch(i -> i.active));
		p = start("--demo", "1");
		alone();
		place(p, 1, 3, 0, CRUISE);
		steps(10);
		assertTrue(Game.items[0].active);
	}

	@Test
	void shrunkRivalsAreSmallAndBreakOnContact() throws Exception
	{
		RacerCar p = start("--shrink");
		alone(0);
		place(p, 1, 360, 0, CRUISE);
		RacerCar r = beside(0, 100);
		// Putting the shrunk rival 10 units ahead gives it a distinct depth. Its scale must be
		// under 60% of the player's.
		r.trackOffset += 10;
		Game.buildView();
		r.prepareDraw(r.blockIndex);
		p.prepareDraw(p.blockIndex);
		assertTrue(r.screenScale < p.screenScale * 6 / 10);
		steps(1);
		assertTrue(r.crashed);
		start("--grow");
		r = Game.rivals[0];
		Game.buildView();
		r.prepareDraw(r.blockIndex);
		// With --grow, the rival must be drawn larger than the plain size the test works out from
		// its offset and viewZ.
		assertTrue(r.screenScale > 2580480 / (r.trackOffset * 630 / 256 + Game.viewZ[r.blockIndex]));
	}

	@Test
	void fragileRivalsBreakAtTheFirstHit() throws Exception
	{
		RacerCar p = start("--fragile");
		alone(0);
		place(p, 1, 360, 0, CRUISE);
		RacerCar r = beside(0, 150);
		hold(10, 1);
		assertTrue(r.crashed);
	}

	@Test
	void trackIdsFromTheFileBringTheirRules() throws Exception
	{
		String track = new String(Game.class.getResourceAsStream("/track.txt").readAllBytes());
		File file = File.createTempFile("track", ".txt");
		file.deleteOnExit();
		// Changing the id in the header line of the bundled track file brings in that id's rules.
		// Id 50 keeps a rival placed 100 segments ahead within 15 segments behind the player.
		Files.writeString(file.toPath(), track.replace("track 1 3", "track 50 3"));
		RacerCar p = start(file.getPath(), "--mode", "1");
		assertEquals(50, Game.trackId);
		place(Game.rivals[0], 1, 200, 0, CRUISE);
		place(p, 1, 100, 0, CRUISE);
		steps(3);
		int gap = Game.rivals[0].trackIndex - p.trackIndex;
		assertTrue(gap < 0 && gap > -15, "kept near the player " + gap);
		Files.writeString(file.toPath(), track.replace("track 1 3", "track 44 3"));
		p = start(file.getPath());
		place(p, 1, 360, 0, 150000);
		boolean shook = false;
		for(int i = 0; i < 20; i++)
		{
			p.prepareDraw(1);
			// With id 44 at 150000, at least one of 20 prepareDraw calls must move screenX off
			// 120.
			shook |= p.screenX != 120;
		}
		assertTrue(shook);
	}

	// drawing

	@Test
	void drawsRoadCarsItemsEffectsAndHud() throws Exception
	{
		RacerCar p = start();
		place(p, 1, 360, 0, CRUISE);
		RacerCar item = Game.items[0];
		place(item, 1, 361, 0, 0);
		place(Game.rivals[0], 1, 362, 300, CRUISE);
		item.active = true;
		item.steerAngle = 91 + 3;
		Game.buildView();
		Game.render();
		// The two road greys together must fill more than 2000 pixels of the lower 240 by 120
		// area.
		assertTrue(pixels(new java.awt.Color(0x787878).getRGB(), 0, 200, 240, 320) + pixels(new java.awt.Color(0x707070).getRGB(), 0, 200, 240, 320) > 2000, "road");
		assertTrue(pixels(Sprite.colors[3].getRGB(), 100, 150, 140, 260) > 50, "item");
		assertTrue(pixels(Sprite.colors[1].getRGB(), 120, 100, 240, 260) > 50, "rival");
		assertTrue(pixels(new java.awt.Color(0x40c040).getRGB(), 4, 30, 105, 37) > 300, "nitro bar");
		Game.spawnParticle(50, 200, 0, 0);
		Game.render();
		// A particle is drawn as a 2 by 2 block, which is exactly 4 pixels of its colour.
		assertTrue(pixels(new java.awt.Color(0xc8a878).getRGB(), 50, 200, 52, 202) == 4, "particle");
		Game.startEffect(4096, 4, 0, 0);
		Game.render();
		// A full-strength effect started with 4096 must turn the pixel at (10, 60) strongly red.
		assertTrue(new java.awt.Color(Game.backBuffer.getRGB(10, 60)).getRed() > 150, "flash");
	}
}
