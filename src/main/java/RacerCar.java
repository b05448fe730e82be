/** Player and AI car implementation. */
final class RacerCar
{
	/**
	 * kind selects behaviour throughout: draw() sends 0 to drawPlayer, 1 to drawRival, 4 to
	 * drawItem and 7 to drawShadow. Kind 0 alone reads Game.keys and moves the shared lean values,
	 * and checkCollision handles kind 4 as a pickup.
	 */
	int kind;
	boolean active;
	/**
	 * Distance band to the player, set on each tickAi from the along-track gap (thresholds are
	 * there), and -1 after initCar. findNearestRival only considers bands 4 and 7.
	 */
	int band;
	int index;
	/**
	 * True while this rival counts in Game.activeRivals. Every place that flips it also moves that
	 * counter by one, so the two must change together.
	 */
	boolean counted;
	/**
	 * Lateral goal. tickAi passes it through clampSteer, which keeps it inside the road and turns
	 * it into an offset from posX.
	 */
	int targetX;
	int aiPhase;
	int maxSpeed;
	int turnCooldown;
	int rank;
	int sideAnim;
	int sideCount;
	boolean rammed;
	/**
	 * Acts as the car's remaining hit allowance. Contacts take from it with reduceNitroBy and
	 * tickPhysics refills it toward maxNitro. At zero, checkCollision takes its crash branch, and
	 * setState turns any player state into state 0.
	 */
	int nitro;
	int maxNitro;
	int cornerDist;
	int straightDist;
	/**
	 * Set to 12288 by side contact. While positive it halves the player's steer rate, and
	 * applyMotion cuts a rival's target speed to 20%. A running recoverTimer holds it at zero.
	 */
	int gripTimer;
	int recoverTimer;
	String label;
	/**
	 * Whether this rival is behind the player on the same lap; updateRank moves Game.playerRank by
	 * one each time it flips.
	 */
	boolean wasBehind = false;
	/**
	 * Per-car size and handling. Entry 8 is used as half width and 13 as length in collisions.
	 * Entries 0 and 1 divide the steering response and the turn decay in applyMotion, so they must
	 * not be zero.
	 */
	short[] shapeData;
	int startIndex;
	int accelRate;
	int brakeRate;
	/**
	 * Target speeds indexed by throttle: 0 while braking, 1 when cruising, 2 or more from
	 * boostOnce.
	 */
	int[] gearTargets;
	int[] extras;
	boolean launched;
	boolean skidBlocked;
	int trickIndex;
	int trickStep;
	int trickKey;
	int lateralDrift;
	boolean retired;
	int crashSide;
	int throttle;
	int forwardSpeed;
	int targetSpeed;
	int speedDelta;
	/**
	 * Distance covered in the last applyMotion, in the 1/256-segment units of trackOffset:
	 * speed·dt/4096/80.
	 */
	int stepDist;
	int skidTimer;
	int skidCount;
	/**
	 * For rivals, clampSteer stores the lateral offset to the target divided by 64, and
	 * applyMotion uses it to decay turnRate. For items it holds the spawn segment, then the
	 * along-track gap at pickup.
	 */
	int sideVel;
	/**
	 * Lateral velocity. On the ground applyMotion adds turnRate·dt/4096 to posX each step.
	 */
	int turnRate;
	/**
	 * Signed lean step for cars, within ±steerLimit for the player. For items it holds the sprite
	 * frame 91 + type set at spawn.
	 */
	int steerAngle;
	int prevSteer;
	/**
	 * How many Tuning.leanSteps thresholds tickPhysics may use, which caps |steerAngle|; holding
	 * lean keys 3 or 4 lowers it by two.
	 */
	int steerLimit = Tuning.leanSteps.length;
	/**
	 * Position along the lap is trackIndex segments plus trackOffset in 0..255, with lap counting
	 * wraps. moveAlong keeps all three consistent.
	 */
	int trackIndex;
	int prevTrackIndex;
	int blockIndex;
	/**
	 * Lateral position with 0 at the road centre; leftLimit and rightLimit bound the usable road.
	 */
	int posX;
	int prevPosX;
	int trackOffset;
	int prevTrackOffset;
	/**
	 * Height above the road. peakHeight keeps the top of the current jump, which decides landing
	 * smoke and the landing-on-top case in checkCollision.
	 */
	int height;
	int peakHeight;
	int heightOffset;
	int lap;
	int prevLap;
	boolean finishedRace;
	int screenX;
	int screenY;
	boolean onTrack = true;
	int screenScale;
	/**
	 * For cars, applyMotion stores here the slope of the segment reached at the end of the step,
	 * which is compared with the starting slope to find crests. For items it holds the lateral gap
	 * to the player at pickup.
	 */
	int sideGap;
	int itemKind;
	int climbSpeed;
	/**
	 * Vertical speed that climbSpeed eases toward in the air: -204800 by default, lower after a
	 * ramp launch.
	 */
	int climbTarget;
	/**
	 * Count of consecutive steep climbs crossed near the ground; a take-off needs more than one.
	 */
	int rampCount;
	boolean touchedDown;
	int bounceTimer;
	/**
	 * Set by updateEdges: 0 inside the road limits, 1 straddling a limit, 2 wholly past it.
	 * edgeSide gives the side, 1 left and 2 right.
	 */
	int edgeState;
	int edgeSide;
	/**
	 * Set by every setState call and cleared when a short state's timer ends or a rival recovers
	 * from a crash. While it is set, applyMotion skips acceleration. For items it means collected.
	 */
	boolean inCollision;
	int trafficTimer;
	/**
	 * Time left in the current state: 819 for short contact states, 12288 or 20480 for crashes.
	 * tickState counts it down.
	 */
	int stateTimer;
	boolean crashed;
	boolean shapeHit;
	int stateId;
	int facing;
	/**
	 * Static, so shared by all cars. It counts rival passes made while the player was crashed and
	 * is cleared whenever the player crashes.
	 */
	static int aiWins;
	/**
	 * Pickup float time for items: checkCollision sets 4915 on contact and update counts it down.
	 */
	int floatTimer;
	static byte[][] skidSamples;
	static int jitterY;
	static int jitterTimer;
	static int flashTimer;
	static int effectIndex;
	static int effectBase;
	static int effectOffset;
	/**
	 * Static. applyMotion computes it only for the player, but every car subtracts it, so rivals
	 * use the value left by the player's last step.
	 */
	static int boostReduce;
	static int shakeTimer = 0;

	/**
	 * One queued effect animation per car. recordSkid queues it, advanceFrame ages it, flushSkid
	 * draws it and clearSkid empties it. The smaller pendingPriority number wins.
	 */
	int pendingAnim;
	int pendingSeq;
	int pendingFrame;
	int pendingLength;
	boolean pendingLoop;
	int pendingPriority;

	/**
	 * skidTime grows in tickPhysics only while skidStart is 0 or more.
	 */
	static int skidStart;
	static int skidTime;
	static Sprite smokeSprites = null;
	static Sprite animSet = null;
	static Sprite shadowSprite = null;
	static Sprite boostSprite = null;
	static int slideOffset;
	static int boostCharge;
	/**
	 * Static like the other boost fields, so there is one boosted flag for all cars. The player's
	 * boost code sets it, and rival code in setState and tickAi reads it.
	 */
	static boolean boosted;
	static int boostCount;
	static int boostLevel;
	static int boostStep;
	/**
	 * Speed range mapped to jump strength in applyMotion, so speedMax must differ from speedMin.
	 * speedMin is also the fixed speed of a launched rival.
	 */
	static int speedMax;
	static int speedMin;
	/**
	 * While the player is crashed on a clear road, tickState keeps advancing this position from
	 * replaySpeed. A replaySpeed of -1 marks it as not yet seeded.
	 */
	static int replaySpeed;
	static int replayTrackIndex;
	static int replayLap;
	static int replayOffset;
	/**
	 * Bob direction for ground items: 1 up, -1 down, 0 for items spawned above ground, which stay
	 * still.
	 */
	int bobDir = 1;
	int bobTime = 0;
	/**
	 * Set when the boost key is released while launched and cleared on boosting; a trick can only
	 * start while it is set.
	 */
	static boolean trickArmed;
	/**
	 * Ring of 15 dust and smoke particles written at dustHead, each new entry overwriting the
	 * oldest. dustKind 0 is dust and 1 is smoke.
	 */
	static int[] dustLife = new int[15];
	static int[] dustMaxLife = new int[15];
	static int[] dustX = new int[15];
	static int[] dustDrift = new int[15];
	static int[] dustY = new int[15];
	static int[] dustKind = new int[15];
	static int dustHead = 0;
	static int trailOffset = 0;
	/**
	 * Set by setState on a player crash, so that the next tickState scans 30 segments ahead once
	 * and keeps the result in clearRoad.
	 */
	static boolean checkSpin;
	static boolean clearRoad;
	/**
	 * Animation state driven by setAnim. animId -1 matches no animation, so the first setAnim call
	 * always starts one.
	 */
	int animId = -1;
	int animTick = 0;
	int animFrames = 0;
	int animFrameIdx = 0;
	int animCount = 0;
	boolean animDone = false;

	/**
	 * Only gearTargets is allocated here. shapeData and extras stay null and are read by copyFrom
	 * and the motion code, so they must be set before use.
	 */
	RacerCar(int kind)
	{
		this.kind = kind;
		gearTargets = new int[5];
		retired = false;
	}

	/**
	 * Resets run state with initCar at lap 0, then copies setup values from b into fresh arrays so
	 * the cars share no array contents. b needs at least 16 shapeData entries and a non-null
	 * extras.
	 */
	final void copyFrom(RacerCar b)
	{
		initCar(0, 0, 0, 0);
		retired = b.retired;
		posX = b.posX;
		prevPosX = b.prevPosX;
		for(int i = 0; i < 5; i++)
			gearTargets[i] = b.gearTargets[i];
		extras = new int[b.extras.length];
		for(int i = 0; i < b.extras.length; i++)
			extras[i] = b.extras[i];
		shapeData = new short[16];
		for(int i = 0; i < 16; i++)
			shapeData[i] = b.shapeData[i];
		sideVel = b.sideVel;
		startIndex = b.startIndex;
	}

	/**
	 * Per-step item movement. An uncollected item bobs and switches off once behind the player; a
	 * collected one rides above the player until floatTimer runs out.
	 */
	final void update(int timeStep)
	{
		if(!active)
			return;

		// A negative floatTimer with no contact means the item is still on the road; otherwise it
		// has been picked up.
		if(floatTimer < 0 && !inCollision)
		{
			// prev fields follow the current ones each step, so checkCollision sees no motion from
			// the item.
			prevTrackOffset = trackOffset;
			prevTrackIndex = trackIndex;
			prevPosX = posX;
			prevLap = lap;
			turnRate = 0;

			// items placed at ground level bob up and down
			if(bobDir != 0)
			{
				// A ground item's height bobs between 0 and 100, moving 10 for every 100 time units
				// gathered in bobTime.
				if(height <= 0)
					bobDir = 1;
				else if(height >= 100)
					bobDir = -1;
				bobTime += timeStep;
				if(bobTime >= 100)
				{
					height += 10 * bobDir;
					bobTime -= 100;
				}
			}

			// distanceTo is in 1/256 segment units, so -256 means more than one whole segment
			// behind the player.
			if(distanceTo(Game.player) < -256)
				active = false;
		}
		else
		{
			// collected item follows the player and floats up
			posX = Game.player.posX;
			trackOffset = Game.player.trackOffset;
			trackIndex = Game.player.trackIndex;
			lap = Game.player.lap;
			// t counts elapsed float time; the item rises 150 over the first 2457 and sinks back
			// over the next. Example: t 1228 adds 1228·150/2457 = 74, and t 3686 adds 150 −
			// 1229·150/2457 = 75.
			height = Game.player.height + 240;
			int t;
			if((t = 4915 - floatTimer) < 2457)
				height += t * 150 / 2457;
			else
				height = height + 150 - (t - 2457) * 150 / 2457;

			// Past zero the item switches off, freeing its slot for the spawn code in
			// checkScenery.
			floatTimer -= timeStep;
			if(floatTimer < 0)
			{
				active = false;
				crashed = false;
				return;
			}
		}
	}

	/**
	 * On the road the item is drawn at 1.7 times the depth scale. After pickup it is drawn at
	 * fixed scale 3276 beside image 140 + itemKind. steerAngle holds the frame set at spawn.
	 */
	private void drawItem(int x, int y, int scale) {
		if ( ! active ) return;

		if ( ! inCollision ) {
			Game.drawCarSprite( steerAngle, scale*170/100, x, y, 0 );
			return;
		}
		Game.drawCarSprite( steerAngle, 3276, x - 15, y, 0 );
		Game.effectSprites[ 0 ].palette = 0;
		Game.drawImage( 140 + itemKind, 0, x + 13, y - 5, 36 );
	}

	/**
	 * Resolves contact with another car.
	 */
	final boolean checkCollision(RacerCar b) throws Exception
	{
		// Tests this car against b; true means a contact was handled. A car already in a short
		// contact state, a crashed b or a finished race gives no contact.
		if( inCollision && ! crashed ) return false;
		if( b.crashed ) return false;
		if ( Game.raceEnded ) return false;

		boolean landingOnTop = false;

		// A player falling from a high jump (peak 500 or more) onto a car near the ground, 100 to
		// 400 above it, gets this special case: side contact is then ignored, and the crash
		// handling below is skipped.
		if ( b.kind == 0 && b.climbSpeed < 0 && b.height - height <= 400 && b.height - height >= 100 && b.trackIndex <= trackIndex && b.peakHeight >= 500 && height <= 100 )
		{
			landingOnTop = true;
		}
		else if ( Math.abs( height - b.height ) > 100 ) return false;

		boolean sideContact = false;
		boolean frontContact = false;
		// A crashed car tests with a steer one past the table length, which widens the box. The
		// half width grows by 6 per steer step: 40 at steer 2 gives 52.
		int otherSteer = crashed ? Tuning.leanSteps.length + 1 : b.steerAngle;
		int otherLeft = b.shapeData[8] + 6 * Math.abs(otherSteer);
		int otherRight = otherLeft;
		short otherLength = b.shapeData[13];
		int ownLeft;
		int ownRight;
		short ownLength;
		// Items use a fixed 150 half width and 200 length; for cars, both boxes take b's size.
		if(kind == 4)
		{
			ownLeft = 150;
			ownRight = 150;
			ownLength = 200;
		}
		else
		{
			ownLeft = otherLeft;
			ownRight = otherRight;
			ownLength = otherLength;
		}

		// Along-track spans in 1/256 segment units: b covers 0..otherLength and this car
		// dist..dist+ownLength. prevDist is the same gap before this step.
		int dist = distanceTo( b );
		int prevDist = orderDistance( b );
		int minDist = dist;
		int maxDist = dist + ownLength;

		if(otherLength < minDist || maxDist < 0)
			return false;

		// Side-by-side means the spans overlap by at least 30 at each end. Example with both
		// lengths 200: dist 150 gives 150 ≤ 170 and 350 ≥ 30, so side contact; dist 190 is over
		// 170, so front contact.
		if(maxDist >= 30 && minDist <= otherLength - 30)
		{
			sideContact = true;
			// Landing on top ignores side contact, so it can only go on as front contact.
			if(landingOnTop)
				return false;
		}
		else
			frontContact = true;

		// In side contact, a car doing a lateral drift reaches 110 further on the side it drifts
		// toward.
		int left = posX - ownLeft - (sideContact && lateralDrift < 0 ? 110 : 0);
		int right = posX + ownRight + (sideContact && lateralDrift > 0 ? 110 : 0);
		int otherLeftX = b.posX - otherLeft - (sideContact && b.lateralDrift < 0 ? 110 : 0);
		int otherRightX = b.posX + otherRight + (sideContact && b.lateralDrift > 0 ? 110 : 0);

		if(otherRightX < left || right < otherLeftX)
			return false;

		// A crashed car only puts b into state 14.
		if(crashed)
		{
			b.setState(14);
			return true;
		}
		// Pickups apply the item's effect by itemKind, then start the float.
		if(kind == 4)
		{
			inCollision = true;
			switch(itemKind)
			{
				case 0:
					Game.bonusScore += 1000;
					break;

				case 1:
					Game.bonusScore += 2500;
					break;

				case 2:
					boostCharge = 0;
					break;

				case 3:
					Game.player.sideAnim = 1;
					Game.player.sideCount = 2;
					break;

				case 4:
					Game.player.sideAnim = 2;
					Game.player.sideCount = 2;
					break;

				case 5:
					Game.player.sideAnim = 3;
					Game.player.sideCount = 2;
					break;

				case 6:
					Game.player.recoverTimer = 0xa000;
					break;

				default:
					break;
			}
			// Starting floatTimer makes update() switch this item to the floating pickup animation
			// for 4915 time units.
			floatTimer = 4915;
			sideGap = b.posX - posX;
			sideVel = -distanceTo( b );
			return true;
		}
		// A negative target speed crashes b outright.
		if(targetSpeed < 0)
		{
			b.setState( 0 );
			return true;
		}

		// Relative motion over the last step, with stepDist as the forward part. weightX and
		// weightZ split 4096 by the squared parts: relX 3 and relZ 4 give lenSq 25, weightX 1474
		// and weightZ 2621. Zero motion counts as pure forward.
		int dx = posX - prevPosX;
		int dz = stepDist;
		int otherDx = b.posX - b.prevPosX;
		int otherDz = b.stepDist;
		int relX = dx - otherDx;
		int relZ = dz - otherDz;
		int lenSq;
		if((lenSq = relX * relX + relZ * relZ) == 0)
		{
			relZ = 1;
			lenSq = 1;
		}
		int weightX = (relX * relX << 12) / lenSq;
		int weightZ = (relZ * relZ << 12) / lenSq;

		// Lateral push from the turn-rate gap weighted by weightX (the ·4096>>12 leaves it
		// unchanged). It is at least 500 and signed like relX.
		int pushX = (Math.abs(turnRate - (b.turnRate + slideOffset)) * weightX >> 12) * 4096 >> 12;
		if(pushX < 500)
			pushX = 500;
		if(relX < 0)
			pushX = -pushX;

		// Forward push from the speed gap. It is at least 11377 when there is forward relative
		// motion, signed like relZ, and never below -79644.
		int pushZ = (Math.abs(forwardSpeed - b.forwardSpeed) * weightZ >> 12) * 4096 >> 12;
		if(relZ != 0 && pushZ < 11377)
			pushZ = 11377;
		if(relZ < 0)
			pushZ = -pushZ;
		if(pushZ < -79644)
			pushZ = -79644;

		// Front contact halves the lateral push; side contact halves the forward push.
		if(!sideContact)
			pushX >>= 1;
		if(sideContact)
			pushZ >>= 1;

		// Each lateral push is applied only when the checked sum stays within 500.
		if(Math.abs(turnRate - pushX) <= 500)
			turnRate -= pushX;
		if(Math.abs(b.turnRate - (pushX >> 1)) <= 500)
			b.turnRate += pushX >> 1;

		// Speeds are exchanged. If this car was pushed forward but still ends slower than b, it is
		// set 22755 faster than b so it pulls clear.
		forwardSpeed -= pushZ;
		b.forwardSpeed += pushZ;
		if(pushZ < 0 && b.forwardSpeed > forwardSpeed)
			forwardSpeed = b.forwardSpeed + 22755;

		// Side contact puts this car beside b, 15 clear on the side it came from, and gives the
		// two opposite facings. Front contact moves it to b's front if it was ahead before the
		// step, or to b's rear if it came through from behind.
		if(sideContact)
		{
			if(prevPosX < b.prevPosX)
			{
				posX = Math.min(posX, b.posX - otherLeft - ownRight - 15);
				facing = 1;
				b.facing = -1;
			}
			else
			{
				posX = Math.max(posX, b.posX + otherRight + ownLeft + 15);
				facing = -1;
				b.facing = 1;
			}
		}
		else if(prevDist > 0 && dist < otherLength)
			moveAlong(otherLength - dist);
		else if(prevDist < 0 && dist > 0)
			moveAlong(-dist);

		boolean sideHit = false;
		rammed = false;
		boolean playerHit = false;

		// When b is the player, how much nitro this car loses depends on how it was struck. A
		// first side swipe at low height sets gripTimer instead.
		if ( b.kind == 0 )
		{
			int damage = 0;
			if ( Game.shrinkRivals )
			{
				damage = nitro;
				reduceNitroBy( damage );
			}
			// The player side-swipes this car when the player's drift points toward this car's
			// side. With a side charge (sideAnim) the hit takes all nitro, marks rammed and uses
			// one charge.
			if ( crashSide == 0 && ( b.lateralDrift > 0 && sideContact && prevPosX > b.prevPosX || b.lateralDrift < 0 && sideContact && prevPosX < b.prevPosX ) )
			{
				sideHit = true;
				if(b.sideAnim > 0)
				{
					rammed = true;
					damage = nitro;
					b.sideCount--;
				}
				if(gripTimer <= 0 && height <= 150)
					gripTimer = 12288;
				else
					damage = nitro;
				if(Game.fragileRivals)
					damage = nitro;
				reduceNitroBy( damage );
			}
			// This car side-swipes a low player. If this car is in grip, the player loses all
			// nitro. Otherwise the player gets grip and a halved lean target, and in mode 1 off
			// track 50 also loses 5% of its speed.
			if(b.height <= 50 && b.crashSide == 0 && (lateralDrift < 0 && sideContact && prevPosX > b.prevPosX || lateralDrift > 0 && sideContact && prevPosX < b.prevPosX))
			{
				if(gripTimer > 0)
				{
					b.reduceNitroBy( nitro );
				}
				else
				{
					b.gripTimer = 12288;
					if(Game.gameMode == 1 && Game.trackId != 50)
						b.forwardSpeed = b.forwardSpeed * 95 / 100;
					Game.leanTarget /= 2;
				}
			}
		}
		else if( b.lateralDrift > 0 && sideContact && prevPosX > b.prevPosX || b.lateralDrift < 0 && sideContact && prevPosX < b.prevPosX )
		{
			// Between non-player cars, a side swipe by b empties this car's nitro and sends it to
			// the crash branch below.
			reduceNitroBy( nitro );
			playerHit = true;
		}

		// tickAi skips retargeting and band reactions until trafficTimer is back to 0.
		trafficTimer = 4096;
		// With nitro left, the contact only bounces the cars; landing on top always goes to the
		// crash branch.
		if(nitro > 0 && !landingOnTop)
		{
			// This car was on b's left, so it aims 100 further left. b's reaction depends on
			// whether this car was drifting into it.
			if(sideContact && prevPosX < b.prevPosX)
			{
				targetX = posX - 100;
				if(sideHit)
				{
					crashSide = -1;
					setState(7);
					recordSkid( 34, 1, 2457, false, 2 );
				}
				else
				{
					setState(2);
				}
				if(lateralDrift > 0)
				{
					b.crashSide = -1;
					b.turnRate += 200;
					b.setState(6);
					if(b.kind == 0)
						b.recordSkid( 34, 0, 2457, false, 2 );
					return true;
				}
				b.setState(1);
				return true;
			}

			// Mirror of the case above for this car on b's right.
			if(sideContact)
			{
				targetX = posX + 100;
				if(sideHit)
				{
					crashSide = 1;
					setState(6);
					recordSkid( 34, 0, 2457, false, 2 );
				}
				else if(sideContact)
					setState(1);
				if(lateralDrift < 0)
				{
					b.crashSide = 1;
					b.turnRate -= 200;
					b.setState(7);
					if(b.kind == 0)
						b.recordSkid( 34, 1, 2457, false, 2 );
					return true;
				}
				b.setState(2);
				return true;
			}

			// End-to-end contact: this car aims 150 away from b's x and both take short states.
			if(frontContact)
			{
				targetX = offsetTarget(b.posX);
				setState(8);
				b.setState(3);
				return true;
			}
		}
		else
		{
			// A side swipe from a non-player b crashes this car without counting it.
			if ( playerHit ) {
				setState( 0 );
				return true;
			}
			// Before the race is over, or always in mode 1, the crash is counted. Mode 2 uses
			// state 10, which tickState later removes from the race. In mode 1 off track 50,
			// showOvertake(1, 95) is called while the player is more than 50 segments from the lap
			// end.
			if(lap <= Game.totalLaps || Game.gameMode == 1)
			{
				if(Game.gameMode == 2)
				{
					Game.crashCount++;
					setState( 10 );
				}
				else if ( Game.gameMode == 1 && Game.player.trackIndex < Game.trackLength - 50 && Game.trackId != 50 ) {
					Game.crashCount++;
					Game.showOvertake( 1, 95 );
					setState( 0 );
				} else {
					Game.crashCount++;
					setState( 0 );
				}
				if( Game.gameMode != 1 ) Game.onCrash();

				return true;
			}
		}
		// Past the last lap, contacts give short states instead of crashes.
		setState(3);
		b.setState(8);
		return true;
	}

	/**
	 * Checks the segments passed since the last step for objects, shapes, item spawns and road edges.
	 */
	final void checkScenery()
	{
		if( Game.raceEnded ) return;
		if( crashed ) return;

		// blockIndex outside 0..19 skips all checks.
		if(blockIndex < 0 || blockIndex > 19)
			return;

		// The box uses half width plus 6 per steer step, the same widening as checkCollision.
		int halfWidth = shapeData[8] + 6 * Math.abs(steerAngle);
		int halfWidthRight = shapeData[8] + 6 * Math.abs(steerAngle);
		int carLeft = posX - halfWidth;
		int carRight = posX + halfWidthRight;
		// facing follows which half of the road the car is on; the crash states set below use it.
		facing = posX < 0 ? -1 : 1;
		// Scans each segment entered since the last step, prevTrackIndex+1 through trackIndex,
		// wrapping at trackLength. A car that stayed in its segment checks nothing here.
		int seg = prevTrackIndex;

		while(seg != trackIndex)
		{
			seg = (seg + 1) % Game.trackLength;
			short object = Game.segmentObjects[seg];
			int objectKind = object & 0xf000;
			// Ground hazards come from the segment kind in bits 0x1c0 and are checked only within
			// 10 of the road, so a car in the air passes over them. 320 crashes; 448 and 128 give
			// state 12; 384 gives state 11. Kind 272 in 0x1f0 gives 12 only past a limit whose
			// drop is negative.
			if(height <= 10)
			{
				if((Game.segmentFlags[seg] & 0x1c0) == 320)
				{
					setState(0);
					return;
				}
				if((Game.segmentFlags[seg] & 0x1c0) == 448)
				{
					setState(12);
					return;
				}
				if((Game.segmentFlags[seg] & 0x1c0) == 128)
				{
					setState(12);
					return;
				}
				if((Game.segmentFlags[seg] & 0x1c0) == 384)
				{
					setState(11);
					return;
				}
				if((Game.segmentFlags[seg] & 0x1f0) == 272 && (carLeft < leftLimit() && Game.leftDrop[1] < 0 || carRight > rightLimit() && Game.rightDrop[1] < 0))
				{
					setState(12);
					return;
				}
			}
			// Kind 208 crashes a car that is over a road limit and throws it back at -34133;
			// inside the limits, the rest of that segment is skipped.
			if((Game.segmentFlags[seg] & 0x1f0) == 208)
			{
				if(edgeState != 0)
				{
					setState(0);
					forwardSpeed = -34133;
					return;
				}
				continue;
			}
			// The player with object kind 12288 goes to checkShape below; every other object is
			// handled in this block.
			if(kind != 0 || objectKind != 12288)
			{
				// Roadside objects keep their id in the low 11 bits, with x and width from the
				// type tables. A zero width ends the whole scan.
				if(objectKind == 4096)
				{
					int objectId = object & 0x7ff;
					short objectX = Game.objectX[objectId];
					int type = Game.objectType[objectId] & 0xff;
					int width;
					if((width = Game.objectWidth[type]) == 0)
						return;
					int objLeft = objectX - (width >> 1);
					int objRight = objectX + (width >> 1);
					int overlapLeft = objRight - carLeft;
					int overlapRight = carRight - objLeft;

					// Objects without an effect act by behaviour. Behaviour 0 pushes a car that
					// overlaps by less than 100 out to that side, or else shifts it along the
					// track and crashes it. 1 quarters both speeds, 2 halves them, and 3 sets
					// turnRate from steerAngle.
					if(overlapLeft > 0 && overlapRight > 0)
					{
						if(Game.objectEffect[type] == null)
						{
							switch(Game.objectBehavior[type])
							{
								case 0:
									if(overlapLeft < 100)
									{
										posX = objRight + halfWidth;
										prevPosX = posX;
										setState(1);
										continue;
									}
									if(overlapRight < 100)
									{
										posX = objLeft - halfWidthRight;
										prevPosX = posX;
										setState(2);
										continue;
									}
									moveAlong(-trackOffset + (trackIndex - seg << 8));
									setState(0);
									return;
								case 1:
									forwardSpeed >>= 2;
									targetSpeed >>= 2;
									continue;
								case 2:
									forwardSpeed >>= 1;
									targetSpeed >>= 1;
									continue;
								case 3:
									turnRate = 100 * steerAngle;
									continue;
								default:
									continue;
							}
						}
						// Objects with an effect start a flash of length 1638, drawn by
						// drawPlayer, instead of blocking.
						effectIndex = Game.objectEffect[type][0];
						effectBase = Game.objectEffect[type][1];
						flashTimer = 1638;
						// The effect is drawn relative to the car, so the world x gap is scaled by
						// the same focalLength / SEGMENT_DEPTH factor used on screen.
						effectOffset = (objectX - posX) * Game.focalLength / Game.SEGMENT_DEPTH;
						Game.startEffect(1638, 0, 1, 2);
					}
					continue;
				}
				// Spawner objects give the player an item 28 segments ahead in the first free
				// Game.items slot, one per segment and none if all five are busy. On the last lap,
				// no spawn is made where that spot would be past the end.
				if(kind == 0 && objectKind == 16384)
				{
					int objectId = object & 0x7ff;
					short objectX = Game.objectX[objectId];
					int type = Game.objectType[objectId] & 0xff;
					if(lap >= Game.totalLaps && seg + 28 >= Game.trackLength)
						continue;
					for(int slot = 0; slot < 5; slot++)
					{
						RacerCar item;
						if(!(item = Game.items[slot]).active)
						{
							item.itemKind = Game.spawnInfo[type][1];
							// Mode 3 accepts only itemKind 2, and demo mode with setting 0 accepts
							// none; both leave the slot free.
							if(Game.gameMode == 3 && item.itemKind != 2)
							{
								item.active = false;
								break;
							}
							if(Game.demoMode && Game.demoSettings[0] == 0)
							{
								item.active = false;
								break;
							}
							item.active = true;
							item.inCollision = false;
							// Example: trackLength 500 and seg 490 give index 518, wrapped to 18
							// on the next lap.
							item.trackIndex = seg + 28;
							item.lap = lap;
							if(item.trackIndex >= Game.trackLength)
							{
								item.trackIndex -= Game.trackLength;
								item.lap++;
							}
							item.trackOffset = 0;
							item.posX = objectX;
							// A zero spawn height makes the item bob from the ground; higher items
							// stay still.
							item.height = Game.spawnHeight[type];
							if(item.height == 0)
							{
								item.bobDir = 1;
								item.bobTime = 0;
							}
							else
								item.bobDir = 0;
							// prev fields equal the current ones, so the first collision test sees
							// no motion.
							item.prevTrackIndex = item.trackIndex;
							item.prevTrackOffset = item.trackOffset;
							item.prevPosX = item.posX;
							item.prevLap = item.lap;
							item.steerAngle = 91 + type;
							item.sideVel = seg;
							break;
						}
					}
				}
				continue;
			}
			// Track shape on this segment: low 11 bits are its id, bit 0x800 mirrors it, and the
			// per-segment offset applies.
			if(checkShape(object & 0x7ff, seg, (object & 0x800) != 0, true, halfWidth, halfWidthRight, carLeft, carRight))
				return;
			int flags;
			// Segment kind 64 adds repeating shapes. The low 4 bits pick a schedule whose first
			// word is its length. Each later word packs the shape id (7 bits from bit 9), the
			// period (bits 5–8), the phase (bits 2–4) and the sides (bits 0–1).
			if((flags = Game.segmentFlags[seg]) != 0 && (flags & 0x1c0) == 64)
			{
				int schedule = flags & 0xf;
				int wordCount = Game.shapeSchedules[schedule][0];
				for(int n = 1; n <= wordCount; n++)
				{
					int shapeId = Game.shapeSchedules[schedule][n] >> 9 & 0x7f;
					int period = Game.shapeSchedules[schedule][n] >> 5 & 0xf;
					int phase = Game.shapeSchedules[schedule][n] >> 2 & 7;
					int sides = Game.shapeSchedules[schedule][n] & 3;
					// A shape appears where seg + phase is a multiple of period; period 4 with
					// phase 1 gives segments 3, 7, 11. Sides 1 is the plain copy, 2 the mirrored
					// copy, 3 both.
					if(shapeId >= 0 && (seg + phase) % period == 0)
					{
						if((sides == 1 || sides == 3) && checkShape(shapeId, seg, false, false, halfWidth, halfWidthRight, carLeft, carRight))
							return;
						if((sides == 2 || sides == 3) && checkShape(shapeId, seg, true, false, halfWidth, halfWidthRight, carLeft, carRight))
							return;
					}
				}
			}
		}
		// The low two bits of edgeFlags mark open sides: 1 left, 2 right, 3 both.
		if(!crashed)
		{
			int edge = Game.edgeFlags[trackIndex] & 3;
			boolean leftOpen = edge == 3 || edge == 1;
			boolean rightOpen = edge == 3 || edge == 2;
			// The player may pass each limit by twice shoulderWidth. Near the ground an open side
			// instead stops it 100 inside the limit, and a side with a negative drop allows one
			// shoulderWidth.
			if(kind == 0)
			{
				int leftMargin = Game.shoulderWidth << 1;
				int rightMargin = Game.shoulderWidth << 1;
				if(height < 100)
				{
					if(leftOpen)
					{
						if(kind == 0)
							leftMargin = -100;
						else
							leftMargin = -200;
					}
					else if(Game.leftDrop[1] < 0)
						leftMargin = Game.shoulderWidth;
					if(rightOpen)
					{
						if(kind == 0)
							rightMargin = -100;
						else
							rightMargin = -200;
					}
					else if(Game.rightDrop[1] < 0)
						rightMargin = Game.shoulderWidth;
				}
				int leftBound = leftLimit() - leftMargin;
				int rightBound = rightLimit() + rightMargin;
				// Past the left bound, a grounded car at a closed side with a drop falls (state
				// 5). Otherwise it is put back inside with turnRate 300.
				if(carLeft < leftBound)
				{
					if(Game.leftDrop[1] < 0 && height == 0 && !leftOpen)
					{
						facing = -1;
						setState(5);
						return;
					}
					setState(1);
					turnRate = 300;
					posX = leftBound + halfWidth;
					return;
				}
				if(carRight > rightBound)
				{
					if(Game.rightDrop[1] < 0 && height == 0 && !rightOpen)
					{
						facing = 1;
						setState(5);
						return;
					}
					turnRate = -300;
					setState(2);
					posX = rightBound - halfWidthRight;
					return;
				}
			}
			else if(inCollision && (edgeState == 1 && edgeSide == 1 && leftOpen || edgeState == 1 && edgeSide == 2 && rightOpen || edgeState == 2))
			{
				// Other cars in a contact state crash when they stray over an open side or are
				// wholly off the road.
				reduceNitroBy( nitro );
				if(Game.gameMode == 2)
				{
					Game.crashCount++;
					setState( 10 );
				}
				else
				{
					Game.crashCount++;
					setState( 0 );
				}
				if(Game.gameMode != 1)
					Game.onCrash();
			}
		}
	}

	/**
	 * Short contact states last 819 and only nudge steering or queue a skid effect. Crash states
	 * set crashed, a long timer and a turn rate.
	 */
	private void setState(int state)
	{
		// A player with no nitro crashes whatever state was asked for.
		if(kind == 0 && nitro <= 0)
			state = 0;
		// Every state sets inCollision; tickState clears it for short states when the timer ends.
		inCollision = true;
		crashed = false;
		stateId = state;
		if(state == 1)
		{
			// The player queues skid effect 33 unless it is side-drifting: sequence 1 for state 1,
			// 0 for state 2, 2 for the front and height states. Rivals instead show a one-step
			// steer.
			if(kind == 0)
			{
				if(lateralDrift == 0)
					recordSkid( 33, 1, 2457, false, 1 );
			}
			else
			{
				steerAngle = 1;
			}
			// Short states last 819 time units; crash states (crashed) last 12288, or 20480 after
			// a ram.
			stateTimer = 819;
		}
		else if(state == 2)
		{
			if(kind == 0)
			{
				if(lateralDrift == 0)
					recordSkid( 33, 0, 2457, false, 1 );
			}
			else
			{
				steerAngle = -1;
			}
			stateTimer = 819;
		}
		else if(state == 6)
		{
			if(kind == 0)
				turnRate += 100;
			else
				steerAngle = 1;
			stateTimer = 819;
		}
		else if(state == 7)
		{
			if(kind == 0)
				turnRate -= 100;
			else
				steerAngle = -1;
			stateTimer = 819;
		}
		else if(state == 13)
		{
			if(kind == 0 && lateralDrift == 0)
				recordSkid( 33, 2, 2457, false, 1 );
			stateTimer = 819;
		}
		else if(state == 14)
		{
			if(kind == 0 && lateralDrift == 0)
				recordSkid( 33, 2, 2457, false, 1 );
			stateTimer = 819;
		}
		else if(state == 3)
		{
			// In state 3 a rival also aims 150 away from its own x while the shared boosted flag
			// is set.
			if(kind == 0)
			{
				if(lateralDrift == 0)
					recordSkid( 33, 2, 2457, false, 1 );
			}
			else if(boosted)
				targetX = offsetTarget( posX );
			stateTimer = 819;
		}
		else if(state == 8)
		{
			if(kind == 0 && lateralDrift == 0)
				recordSkid( 33, 2, 2457, false, 1 );
			stateTimer = 819;
		}
		else if(state == 0 || state == 10)
		{
			// Crash states 0 and 10 last 12288, or 20480 after a ram. Their turn rate, held for
			// the whole timer, would move the car by -2·posX. Example: posX 300 with timer 12288
			// gives (-600·4096)/12288 = -200 per 4096 time units.
			crashed = true;
			if(rammed)
				stateTimer = 20480;
			else
				stateTimer = 12288;
			turnRate = (-(posX * 2) << 12) / stateTimer;
			// The player gets camera shake and an effect and loses boost. A rival refills nitro in
			// state 0 but not in state 10.
			if(kind == 0)
			{
				throttle = 1;
				Game.shakeTime = 0x1800;
				boosted = false;
				Game.startEffect(0x666, 0, 2, 4);
			}
			else if (state != 10 )
				resetNitro();
		}
		else if(state == 9)
		{
			// State 9 stops the car dead.
			crashed = true;
			stateTimer = 12288;
			turnRate = 0;
			forwardSpeed = 0;
			targetSpeed = 0;
			if(kind == 0)
			{
				throttle = 1;
				Game.shakeTime = 0x1800;
				boosted = false;
				Game.startEffect(0x666, 0, 1, 4);
			}
			else
				resetNitro();
		}
		else if(state == 5)
		{
			crashed = true;
			stateTimer = 12288;
			turnRate = 0;
			if(kind == 0)
			{
				throttle = 1;
				boosted = false;
				Game.shakeTime = 0x1800;
			}
			else
				resetNitro();
		}
		else if(state == 11)
		{
			crashed = true;
			stateTimer = 12288;
			turnRate = 0;
			facing = -1;
			if(kind == 0)
			{
				throttle = 1;
				boosted = false;
				Game.shakeTime = 0x1800;
				Game.startEffect(0x666, 0, 1, 4);
			}
			else
				resetNitro();
		}
		else if(state == 12)
		{
			crashed = true;
			stateTimer = 12288;
			turnRate = 0;
			if(kind == 0)
			{
				throttle = 1;
				boosted = false;
				Game.shakeTime = 6144;
			}
			else
				resetNitro();
		}
		else if(state == 4)
		{
			crashed = true;
			stateTimer = 12288;
		}
		else
		{
			stateTimer = 819;
		}
		// Any crash ends grip and recovery.
		if(crashed)
		{
			gripTimer = 0;
			recoverTimer = 0;
		}
		// A player crash starts the one-time road scan in tickState and clears aiWins. On segment
		// kind 192 it also sets turnRate to -posX.
		if(kind == 0 && crashed)
		{
			checkSpin = true;
			if((Game.segmentFlags[trackIndex] & 0x1c0) == 192)
			{
				turnRate = -posX;
			}
			aiWins = 0;
		}
	}

	/**
	 * Tests the car box against the parts of a track shape; returns true when the car was stopped.
	 */
	private boolean checkShape(int shapeId, int trackPos, boolean flip, boolean withOffset, int halfWidth, int halfWidthRight,
			int carLeft, int carRight) {

		// Each geometry part gives a bounding box in x and height, tested against the car's x span
		// and height range. Parts before the first border part (type 10) are ignored.
		int partMinX = 0;
		int partMaxX = 0;
		int partMinY = 0;
		int partMaxY = 0;
		// The car box spans from its height above ground up to 240 higher.
		int vehicleBottomY = this.height;
		int vehicleTopY = this.height + 240;
		// withOffset adds the segment's offset, and type 6 parts add more.
		int shapeOffset = withOffset ? Game.shapeOffsets[trackPos] : 0;
		short partLift = 0;
		short triangleIndex = 0;
		int linkPart = -1;
		int offsetPart = -1;
		int liftPart = -1;
		int linkColorIndex = 0;
		// shapeHit stays true on every early return, whether or not the car was stopped. Only a
		// run through all parts clears it. applyMotion reads it for a crash bounce.
		shapeHit = true;
		boolean blockedLeft = false;
		boolean blockedRight = false;
		boolean blockedTop = false;
		boolean blockedBottom = false;
		boolean hasBorders = false;
		int borders = 0;

		for (int shapePart = 0; shapePart < Game.shapePartCount[shapeId]; shapePart++) {
			short[] part = Game.shapeParts[shapeId][shapePart];
			if (part[0] == 10) // borders
			{
				hasBorders = true;
				// Border bits: 1 makes a deep hit crash and lets a graze keep checking; 2 and 4
				// block the part's right and left faces; 8 its underside; 0x10 its top; 0x40 makes
				// a crash throw the car back. Value 32 also crashes a car whose centre is past a
				// road limit.
				if ((borders = part[1]) == 32) {
					if (posX < leftLimit()) {
						facing = -1;
						setState(0);
						forwardSpeed = -34133;
						return true;
					}
					if (posX > rightLimit()) {
						facing = 1;
						setState(0);
						forwardSpeed = -34133;
						return true;
					}
				}
				if (flip) {
					// mirrored shape: swap the left and right blocking bits
					borders = borders & ~6 | ((borders & 2) << 1 | (borders & 4) >> 1);
				}
			} else {
				// Type 12 sets linkColorIndex from the top 4 bits; value 1 mirrors later type 14
				// and 15 parts.
				if (part[0] == 12) {
					linkColorIndex = part[1] >> 12 & 0xf;
				} else {
					// Types 6, 7 and 8 change how later geometry parts are placed and remember
					// their index for the pass-through check below. Type 9 is skipped.
					if (part[0] == 6) {
						shapeOffset += part[2];
						offsetPart = shapePart;
						continue;
					}
					if (part[0] == 7) {
						partLift = part[2];
						liftPart = shapePart;
						continue;
					}
					if (part[0] == 8) {
						triangleIndex = part[2];
						linkPart = shapePart;
						continue;
					}
					if (part[0] == 9) {
						continue;
					}
					// Type 1 is a box with x, y, width and height; mirrored, it extends leftward
					// from the negated x.
					if (part[0] == 1) {
						if (!hasBorders) {
							continue;
						}
						int boxRight;
						int boxLeft;
						if (flip) {
							boxRight = -part[1] - shapeOffset;
							boxLeft = boxRight - part[3];
						} else {
							boxLeft = part[1] + shapeOffset;
							boxRight = boxLeft + part[3];
						}
						int boxBottom = part[2] + partLift;
						int boxTop = boxBottom + part[4];
						partMinX = Math.min(boxLeft, boxRight);
						partMaxX = Math.max(boxLeft, boxRight);
						partMinY = Math.min(boxTop, boxBottom);
						partMaxY = Math.max(boxTop, boxBottom);
					} else if (part[0] == 2) {
						if (!hasBorders) {
							continue;
						}
						// y values are 14-bit signed
						int y1;
						if ((y1 = part[2] & 0x3fff) > 8191) {
							y1 -= 16384;
						}
						y1 += partLift;
						int y2;
						if ((y2 = part[4] & 0x3fff) > 8191) {
							y2 -= 16384;
						}
						y2 += partLift;
						int y3;
						if ((y3 = part[6] & 0x3fff) > 8191) {
							y3 -= 16384;
						}
						y3 += partLift;
						int x1 = part[1] + shapeOffset;
						int x2 = part[3] + shapeOffset;
						int x3 = part[5] + shapeOffset;
						if (flip) {
							x1 = -x1;
							x2 = -x2;
							x3 = -x3;
						}
						// Only the triangle's bounding box is tested.
						partMinX = Math.min(Math.min(x1, x2), x3);
						partMaxX = Math.max(Math.max(x1, x2), x3);
						partMinY = Math.min(Math.min(y1, y2), y3);
						partMaxY = Math.max(Math.max(y1, y2), y3);
					} else if (part[0] == 4) {
						// Type 4 holds several triangles, and triangleIndex (from a type 8 part)
						// picks which one is used.
						if (!hasBorders || triangleIndex < 0) {
							continue;
						}
						int y1;
						if ((y1 = part[2 + 6 * triangleIndex] & 0x3fff) > 8191) {
							y1 -= 16384;
						}
						y1 += partLift;
						int y2;
						if ((y2 = part[4 + 6 * triangleIndex] & 0x3fff) > 8191) {
							y2 -= 16384;
						}
						y2 += partLift;
						int y3;
						if ((y3 = part[6 + 6 * triangleIndex] & 0x3fff) > 8191) {
							y3 -= 16384;
						}
						y3 += partLift;
						int x1 = part[1 + 6 * triangleIndex] + shapeOffset;
						int x2 = part[3 + 6 * triangleIndex] + shapeOffset;
						int x3 = part[5 + 6 * triangleIndex] + shapeOffset;
						if (flip) {
							x1 = -x1;
							x2 = -x2;
							x3 = -x3;
						}
						partMinX = Math.min(Math.min(x1, x2), x3);
						partMaxX = Math.max(Math.max(x1, x2), x3);
						partMinY = Math.min(Math.min(y1, y2), y3);
						partMaxY = Math.max(Math.max(y1, y2), y3);
					} else if (part[0] == 3) {
						if (!hasBorders) {
							continue;
						}
						// Type 3 spans two points, and its heights are unsigned 13-bit.
						int y1 = (part[2] & 0x1fff) + partLift;
						int y2 = (part[4] & 0x1fff) + partLift;
						int x1;
						int x2;
						if (flip) {
							x1 = -part[1] - shapeOffset;
							x2 = -part[3] - shapeOffset;
						} else {
							x1 = part[1] + shapeOffset;
							x2 = part[3] + shapeOffset;
						}
						partMinX = Math.min(x1, x2);
						partMaxX = Math.max(x1, x2);
						partMinY = Math.min(y1, y2);
						partMaxY = Math.max(y1, y2);
					} else {
						if (part[0] != 14 && part[0] != 15 || !hasBorders) {
							continue;
						}
						int y1;
						if ((y1 = part[2] & 0x3fff) > 8191) {
							y1 -= 16384;
						}
						int y2;
						if ((y2 = part[4] & 0x3fff) > 8191) {
							y2 -= 16384;
						}
						int y3;
						if ((y3 = part[6] & 0x3fff) > 8191) {
							y3 -= 16384;
						}
						int y4;
						if ((y4 = part[8] & 0x3fff) > 8191) {
							y4 -= 16384;
						}
						int x1 = part[1];
						int x2 = part[3];
						int x3 = part[5];
						int x4 = part[7];
						// Types 14 and 15 have four points. Mirroring, or link colour 1, swaps the
						// point pairs, negates x and swaps each pair's heights, all before offset
						// and lift are added.
						if (flip || linkColorIndex == 1) {
							x1 ^= x2;
							x2 ^= x1;
							x1 ^= x2;
							x3 ^= x4;
							x4 ^= x3;
							x3 ^= x4;
							x1 = -x1;
							x2 = -x2;
							x3 = -x3;
							x4 = -x4;
							y1 ^= y2;
							y2 ^= y1;
							y1 ^= y2;
							y3 ^= y4;
							y4 ^= y3;
							y3 ^= y4;
						}
						x1 += shapeOffset;
						x2 += shapeOffset;
						x3 += shapeOffset;
						x4 += shapeOffset;
						y1 += partLift;
						y2 += partLift;
						y3 += partLift;
						y4 += partLift;
						partMinX = Math.min(Math.min(Math.min(x1, x2), x3), x4);
						partMaxX = Math.max(Math.max(Math.max(x1, x2), x3), x4);
						partMinY = Math.min(Math.min(Math.min(y1, y2), y3), y4);
						partMaxY = Math.max(Math.max(Math.max(y1, y2), y3), y4);
					}
				}

				// All four overlap depths positive means the boxes intersect. Example: part x
				// 100..300 and car 250..350 give overlapLeft 50 and overlapRight 250.
				int overlapLeft = partMaxX - carLeft;
				int overlapRight = carRight - partMinX;
				int overlapBottom = partMaxY - vehicleBottomY;
				int overlapTop = vehicleTopY - partMinY;
				if (overlapLeft > 0 && overlapRight > 0 && overlapBottom > 0 && overlapTop > 0) {
					// If the shape has a control part flagged 2, a hit writes 1 into that entry of
					// the shared Game.shapeParts table and lets the car through. The mark stays
					// for every later check of that shape.
					if (linkPart >= 0 && Game.shapeParts[shapeId][linkPart][4] == 2) {
						Game.shapeParts[shapeId][linkPart][3] = 1;
						return false;
					}
					if (offsetPart >= 0 && Game.shapeParts[shapeId][offsetPart][6] == 2) {
						Game.shapeParts[shapeId][offsetPart][5] = 1;
						return false;
					}
					if (liftPart >= 0 && Game.shapeParts[shapeId][liftPart][6] == 2) {
						Game.shapeParts[shapeId][liftPart][5] = 1;
						return false;
					}
					// A graze within 100 of the part's right face, with the car left of centre,
					// pushes it out to the right. If this shape already pushed it the other way,
					// the car is squeezed and crashes.
					if (overlapLeft < 100 && (borders & 2) != 0 && carRight < 0) {
						posX = partMaxX + halfWidth;
						prevPosX = posX;
						if (blockedRight) {
							if ((borders & 0x40) != 0)
								forwardSpeed = -34133;
							setState(0);
							return true;
						}
						// A player pushed out more than a shoulder's width past the limit gets
						// turnRate 1000.
						if (carLeft < leftLimit() - Game.shoulderWidth && kind == 0)
							turnRate = 1000;
						setState(1);
						// Without bit 1 the first graze ends the check; with it, the scan goes on
						// to catch a second face.
						if ((borders & 1) == 0)
							return false;
						blockedLeft = true;
					} else if (overlapRight < 100 && (borders & 4) != 0 && carLeft > 0) {
						posX = partMinX - halfWidthRight;
						prevPosX = posX;
						if (blockedLeft) {
							if ((borders & 0x40) != 0)
								forwardSpeed = -34133;
							setState(0);
							return true;
						}
						if (carRight > rightLimit() + Game.shoulderWidth && kind == 0)
							turnRate = 1000;
						setState(2);
						if ((borders & 1) == 0)
							return false;
						blockedRight = true;
					} else if (overlapTop < 20 && (borders & 8) != 0) {
						// A car top within 20 of the underside gives state 13, and a car bottom
						// within 20 of the top gives state 14. Meeting both in one shape crashes.
						if (blockedBottom) {
							if ((borders & 0x40) != 0)
								forwardSpeed = -34133;
							setState(0);
							return true;
						}
						setState(13);
						if ((borders & 1) == 0)
							return false;
						blockedTop = true;
					} else if (overlapBottom < 20 && (borders & 0x10) != 0) {
						if (blockedTop) {
							if ((borders & 0x40) != 0)
								forwardSpeed = -34133;
							setState(0);
							return true;
						}
						setState(14);
						if ((borders & 1) == 0)
							return false;
						blockedBottom = true;
					} else {
						// On a deeper overlap, bit 1 shifts the car along the track and crashes
						// it, and bit 0x40 throws it back and crashes it. Otherwise the first face
						// set among right, left, top and underside pushes it out or gives a height
						// state.
						if ((borders & 1) != 0) {
							moveAlong(-trackOffset + (trackIndex - trackPos << 8));
							setState(0);
							return true;
						}
						if ((borders & 0x40) != 0) {
							forwardSpeed = -34133;
							setState(0);
							return true;
						}
						if ((borders & 2) != 0 && carRight < 0) {
							posX = partMaxX + halfWidth;
							prevPosX = posX;
							if (carLeft < leftLimit() - Game.shoulderWidth && kind == 0)
								turnRate = 1000;
							facing = -1;
							setState(1);
							return false;
						}
						if ((borders & 4) != 0 && carLeft > 0) {
							posX = partMinX - halfWidthRight;
							prevPosX = posX;
							if (carRight > rightLimit() + Game.shoulderWidth && kind == 0)
								turnRate = 1000;
							facing = 1;
							setState(2);
							return false;
						}
						if ((borders & 0x10) != 0) {
							setState(14);
							return false;
						}
						if ((borders & 8) != 0) {
							setState(13);
							return false;
						}
					}
				}
			}
		}

		shapeHit = false;
		return false;
	}

	/**
	 * Draws car frame 0 at scale 4096, shifted by -2·posX·scale/4096, then frame 0 of shadowSprite
	 * at the projected point.
	 */
	private void drawShadow(int x, int y, int scale)  {
		Game.drawCarSprite(0, 4096, x - ((posX << 1) * scale >> 12), y, 0);
		shadowSprite.drawFrame(Game.graphics, 0, x, y, 0);
	}

	/**
	 * Projects the car to the screen; returns false when it is behind the camera.
	 */
	final boolean prepareDraw( int trackPos ) {

		// The view tables give camera space at the segment start plus deltas scaled by
		// trackOffset/4096. A depth of 0 or less means the car is behind the camera.
		int depth;
		if ( ( depth = ( Game.viewDZ[trackPos]*trackOffset >> 12 ) + Game.viewZ[trackPos] ) <= 0 ) return false;

		int worldX = ( Game.viewDX[trackPos]*trackOffset >> 12 ) + posX + Game.viewX[trackPos];
		int worldY = ( Game.viewDY[trackPos]*trackOffset >> 12 ) + Game.viewY[trackPos] + heightOffset;
		// Screen x is 120 plus worldX·focalLength/depth. y is measured down from horizonY, and a
		// non-zero height lifts the point before projecting.
		int x = 120 + worldX * Game.focalLength/depth;
		int groundY = Game.horizonY - worldY * Game.focalLength/depth;

		int y;
		if( height == 0 ) {
			y = groundY;
		} else {
			int liftedY = worldY + height;
			y = Game.horizonY - liftedY * Game.focalLength/depth;
		}

		// scale is 4096 at depth 630 (2580480/630) and halves each time depth doubles.
		int scale = 2580480 / depth;
		this.screenX = x;
		this.screenY = y;

		// Track 44 shakes the sprite by a pixel or two at speeds of 91022 and above.
		if ( Game.trackId == 44 && forwardSpeed >= 91022 ) {
			this.screenX += Util.random(-1, 1);
			this.screenY += Util.random(-1, 2);
		}

		this.screenScale = scale;

		// shrinkRivals and growRivals change only the drawing scale of rivals.
		if(this.kind==1) {
			if     ( Game.shrinkRivals ) this.screenScale /= 2;
			else if( Game.growRivals ) this.screenScale *= 2;
		}

		return true;
	}

	/**
	 * Draws at the point stored by prepareDraw, so that must run first; other kinds draw nothing.
	 */
	final void draw() throws Exception
	{
		switch(kind)
		{
			case 0:
				drawPlayer(this.screenX, this.screenY);
				return;

			case 1:
				drawRival(this.screenX, this.screenY, this.screenScale);
				return;

			case 4:
				drawItem(this.screenX, this.screenY, this.screenScale);
				return;

			case 7:
				drawShadow(this.screenX, this.screenY, this.screenScale);
				return;

			default:
				return;
		}
	}

	/**
	 * Draws the frame of an animation matching the given progress; returns true once the last frame is reached.
	 */
	private static boolean drawAtProgress(Sprite sprite, int anim, int x, int y, int curProgress, int maxProgress)
	{
		// frame is progress·frames/max, so 8 frames at 1000 of 2457 gives frame 3. Progress at or
		// past max clamps to the last frame and reports the end.
		boolean ended = false;
		int frames = sprite.frameCount( anim );
		int frame;
		if((frame = curProgress * frames / maxProgress) > frames - 1)
		{
			frame = frames - 1;
			ended = true;
		}
		sprite.draw( Game.graphics, anim, frame, x, y, 0 );
		return ended;
	}

	/**
	 * Lower priority numbers win: priority 1 replaces a queued 2, not the reverse, and an equal
	 * priority keeps the first. With the field defaults (seq 0, priority 0) nothing is accepted
	 * until clearSkid has run.
	 */
	private void recordSkid(int anim, int seq, int duration, boolean loop, int priority)
	{
		if(pendingSeq == -1 || pendingPriority > priority)
		{
			pendingAnim = anim;
			pendingSeq = seq;
			pendingFrame = 0;
			pendingLength = duration;
			pendingLoop = loop;
			pendingPriority = priority;
		}
	}

	/**
	 * Effect 33 is drawn as wheel marks through drawTail. Sequence 1 sets one side bit, 0 the
	 * other and 2 both, with 4 or 8 chosen by the steer sign. Other effects draw the frame for
	 * pendingFrame of pendingLength.
	 */
	private void flushSkid(int skidX, int skidY)
	{
		if(pendingAnim >= 0 && pendingSeq >= 0)
		{
			if(pendingAnim == 33)
			{
				int wheels = 0; // which wheels are sliding
				if(pendingSeq == 1 || pendingSeq == 2)
					wheels = steerAngle <= 0 ? 4 : 8;
				if(pendingSeq == 0 || pendingSeq == 2)
					wheels |= steerAngle <= 0 ? 8 : 4;
				drawTail( wheels, jitterY );
				return;
			}
			drawAtProgress( Game.sprites[pendingAnim], pendingSeq, skidX, skidY, pendingFrame, pendingLength );
		}
	}

	/**
	 * At the end, a looping effect wraps by its length and a one-shot one is cleared.
	 */
	private void advanceFrame(int dt)
	{
		if(pendingSeq >= 0)
		{
			pendingFrame += dt;
			if(pendingFrame > pendingLength)
			{
				if(pendingLoop)
				{
					pendingFrame -= pendingLength;
					return;
				}
				clearSkid();
			}
		}
	}

	final void clearSkid()
	{
		pendingSeq = -1;
		pendingFrame = 0;
		pendingPriority = 100;
	}

	/**
	 * The player draws its current animation and, outside states 11 and 12, crash animation 54 or
	 * 51 over it by facing. Rivals draw car frame 2, mirrored unless facing left.
	 */
	private void drawCrashed(int x, int y)
	{
		if(kind == 0)
		{
			drawAt(x, y, Game.playerPalette, 0);
			int anim = facing == -1 ? 54 : 51;

			if(stateId != 12 && stateId != 11)
			{
				Game.sprites[Game.playerSpriteIndex].palette = Game.playerPalette;
				animSet.draw( Game.graphics, anim, animFrameIdx, x, y, 0 );
				return;
			}
		}
		else
		{
			int flip = facing == -1 ? 0 : 1;
			Game.drawCarSprite( 2, screenScale, x, y, flip );
		}
	}

	private void reduceNitroBy(int amount)
	{
		nitro -= amount;
		if(nitro < 0)
			nitro = 0;
	}

	final void resetNitro()
	{
		nitro = maxNitro;
	}

	/**
	 * Clamps a goal into the road minus the half width and returns it as an offset from posX.
	 * Example: limits ±500, half width 100, posX 100 and goal 500 clamp to 400 and return 300; a
	 * rival stores sideVel 300>>6 = 4.
	 */
	private int clampSteer(int x) {
		short margin = shapeData[8]; // WIDTH / 2
		int minX = leftLimit() + margin;
		int maxX = rightLimit() - margin;
		if (x < minX)
			x = minX;
		else if (x > maxX) {
			x = maxX;
		}
		x -= posX;
		if (kind != 0) {
			sideVel = x >> 6;
		}
		return x;
	}

	/**
	 * A point 150 from x on this car's side, used to steer away from another car.
	 */
	private int offsetTarget(int x)
	{
		return x + (posX < x ? -150 : 150);
	}

	/**
	 * Own posX moved 150 further from the player's x.
	 */
	private int targetOffset()
	{
		return posX + (posX < Game.player.posX ? -150 : 150);
	}

	/**
	 * Mode 3 paces a lap time and track 50 shadows the player. Otherwise a distance band picks the
	 * lateral goal and speed, applyMotion moves the car and updateRank tracks passes. A finished
	 * car brakes to a stop.
	 */
	final void tickAi(int dt) throws Exception
	{
		if(!active)
			return;

		// Rival checks run on one frame in four, staggered by index; index 1 checks on frames 3,
		// 7, 11.
		boolean checkRivals = (Game.frameCount + index & 3) == 0;
		advanceFrame( dt );

		RacerCar player = Game.player;
		// Mode 3: each time the player begins a lap, this car restarts at the line, then runs the
		// centre line at a pace from the reference time. Otherwise it drops from the count.
		if(Game.gameMode == 3)
		{
			if(!Game.raceEnded && player.lap > 0)
			{
				if(player.prevLap != player.lap)
				{
					counted = true;
					trackIndex = 0;
					trackOffset = 0;
					prevTrackIndex = 0;
					lap = player.lap;
					prevLap = lap;
					return;
				}
				// After its own lap wraps, it stays stopped and uncounted until the player's next
				// lap resets it.
				if(prevLap != lap)
				{
					counted = false;
					return;
				}
				prevTrackIndex = trackIndex;
				prevLap = lap;
				posX = 0;
				// pace needed to finish the lap in the reference time
				maxSpeed = (int)(2097152000L / (((lap <= 1 && Game.finishTimes[0] > Game.targetTime ? Game.finishTimes[0] : Game.targetTime) - Game.startTime) * 100L / (Game.trackLength - trackIndex)));
				// The reference is the first finish time on lap 1 if above targetTime, else
				// targetTime. maxSpeed is 2097152000 over 100 times that, spread across the
				// segments still ahead.
				stepDist = (maxSpeed * dt >> 12) / 80;
				if(stepDist > 0)
					moveAlong( stepDist );
				// A curve of -5 or less sets steer 1, 5 or more sets -1, anything between
				// straightens.
				if(Game.curve[trackIndex] <= -5)
				{
					steerAngle = 1;
					return;
				}
				if(Game.curve[trackIndex] >= 5)
				{
					steerAngle = -1;
					return;
				}
				steerAngle = 0;
				return;
			}
			counted = false;
			return;
		}

		// straightDist and cornerDist grow by dt until updateRank resets them on a pass.
		if(!finishedRace && !Game.raceEnded)
		{
			int playerX = player.posX;
			if(turnCooldown > 0)
				turnCooldown -= dt;
			if(trafficTimer > 0)
			{
				trafficTimer -= dt;
				if(trafficTimer < 0)
					trafficTimer = 0;
			}
			straightDist += dt;
			cornerDist += dt;

			// gap is in whole segments to the player's previous position. A car over 40 ahead or
			// 10 behind is moved 10 segments behind the player. Ahead it runs at 80% of the
			// player's speeds, behind at 120%; level, it matches and may side-swipe.
			if(Game.trackId == 50)
			{
				int gap = wrapDelta(lap, trackIndex, player.prevLap, player.prevTrackIndex);
				band = 8;
				if(crashed)
				{
					targetSpeed = 0;
					applyMotion(dt, 0, false);
					pickAnim();
					return;
				}
				counted = true;
				// spacing is twice the player's current half width.
				int spacing = (player.shapeData[8] + 6 * Math.abs(player.steerAngle)) * 2;
				if(gap > 0)
				{
					if(gap > 40)
					{
						trackIndex = player.trackIndex - 10;
						if(trackIndex >= 0)
						{
							lap = player.lap;
						}
						else
						{
							trackIndex += Game.trackLength;
							lap = player.lap - 1;
						}
					}
					if(lap > player.lap)
						lap = player.lap;
					targetSpeed = player.targetSpeed * 80 / 100;
					forwardSpeed = player.forwardSpeed * 80 / 100;
				}
				else if(gap < 0)
				{
					if(gap < -10)
					{
						trackIndex = player.trackIndex - 10;
						if(trackIndex >= 0)
						{
							lap = player.lap;
						}
						else
						{
							trackIndex += Game.trackLength;
							lap = player.lap - 1;
						}
					}
					if(lap > player.lap)
						lap = player.lap;
					targetSpeed = player.targetSpeed * 120 / 100;
					forwardSpeed = player.forwardSpeed * 120 / 100;
				}
				else
				{
					lap = player.lap;
					band = 7;
					// A side swipe needs the gap beyond spacing under 110. Example: spacing 100
					// and the player 150 away gives 50. turnCooldown 4096 then blocks another.
					if(Math.abs( steerAngle ) <= 2 && lateralDrift == 0 && turnCooldown <= 0 && ! Game.fragileRivals ) {
						if(posX > player.posX && posX - player.posX - spacing < 110)
						{
							lateralDrift = -8;
							turnCooldown = 4096;
						}
						else if(posX < player.posX && player.posX - posX - spacing < 110)
						{
							lateralDrift = 8;
							turnCooldown = 4096;
						}
					}
					targetSpeed = player.targetSpeed;
					forwardSpeed = player.forwardSpeed;
				}
				// Aims to sit one spacing beside the player, on this car's side.
				if(!inCollision)
				{
					targetX = posX < playerX ? playerX - spacing : playerX + spacing;
				}
				// A full blend: forwardSpeed jumps straight to the target.
				forwardSpeed += 4096 * (targetSpeed - forwardSpeed) >> 12;
				applyMotion(dt, clampSteer( targetX ), false);
				pickAnim();
				height = 0;
				climbSpeed = 0;
				resetNitro();
				return;
			}
			if(crashed)
			{
				targetSpeed = 0;
				applyMotion(dt, 0, false);
				updateRank();
				pickAnim();
				return;
			}

			int gap;
			// Bands by gap in 1/256 segment units: over 5620 is 2, over 5120 is 8, over 512 is 0,
			// over 256 is 1, over 64 is 4, within ±64 is 7, down to -256 is 5, down to -1012 is 3,
			// otherwise 9. Gap 300 gives band 1.
			if((gap = wrapDistance(lap, trackIndex, trackOffset, player.prevLap, player.prevTrackIndex, player.prevTrackOffset)) > 5620)
				band = 2;
			else if(gap > 5120)
				band = 8;
			else if(gap > 512)
				band = 0;
			else if(gap > 256)
				band = 1;
			else if(gap > 64)
				band = 4;
			else if(gap > -64)
				band = 7;
			else if(gap > -256)
				band = 5;
			else if(gap > -1012)
				band = 3;
			else if(gap <= -1012)
				band = 9;

			if(Game.gameMode == 1)
			{
				counted = true;
				Game.activeRivals = 1;
			}
			int roamRange;
			// The roaming width is ±200 on segment kind 192, else two thirds of roadHalfWidth (600
			// gives ±400).
			int roamMin = -(roamRange = (Game.segmentFlags[trackIndex] & 0x1c0) == 192 ? 200 : Game.roadHalfWidth * 2 / 3);
			if(trafficTimer == 0)
			{
				// The goal is kept while unreached and the car is inside the range; otherwise a
				// random one is picked.
				targetX = targetX != posX && posX < roamRange && posX > roamMin ? targetX : Util.random(roamMin, roamRange);
			}
			// One percent slower per 512 ahead and faster per 512 behind: 2560 ahead gives
			// (2560>>8)/2 = 5, so 95%, and 2560 behind gives 105%.
			int desired = maxSpeed * (100 - (gap >> 8) / 2) / 100;
			targetSpeed = desired;
			if(counted)
			{
				// Free of contact, counted rivals react by band. Far ahead (2) or far behind (9)
				// leaves the count unless in mode 1. Behind bands chase or veer by aiPhase, and
				// level (7) may side-swipe.
				if(!inCollision && trafficTimer == 0)
				{
					switch(band)
					{
						case 2:
							if(Game.gameMode != 1)
							{
								counted = false;
								Game.activeRivals--;
							}
							desired = maxSpeed;
							break;
						case 3:
						case 5:
							if(aiPhase == 1)
							{
								targetX = player.posX;
								desired = player.forwardSpeed;
								break;
							}
							targetX = targetOffset();
							break;
						case 4:
							if(aiPhase != 1 && aiPhase != 3)
							{
								if(aiPhase == 2)
									targetX = targetOffset();
								break;
							}
							targetX = player.posX;
							desired = player.forwardSpeed;
							break;
						case 7:
							if(aiPhase != 1 && aiPhase != 3)
							{
								desired = player.forwardSpeed;
								break;
							}
							if(turnCooldown <= 0 && Util.random(0, 60) < Game.aggression)
							{
								if(Math.abs(steerAngle) <= 2 && lateralDrift == 0)
								{
									int spacing = (player.shapeData[8] + 6 * Math.abs(player.steerAngle)) * 2;
									if(posX > player.posX && posX - player.posX - spacing < 110)
									{
										lateralDrift = -8;
										// In mode 1 the cooldown is Tuning.dodgeTimes scaled by
										// 4096/1000, so 500 gives 2048.
										if(Game.gameMode == 1)
											turnCooldown = (Tuning.dodgeTimes[Game.difficulty] << 12) / 1000;
										else
											turnCooldown = 4915;
									}
									else if(posX < player.posX && player.posX - posX - spacing < 110)
									{
										lateralDrift = 8;
										if(Game.gameMode == 1)
											turnCooldown = 2048;
										else
											turnCooldown = 4915;
									}
								}
								targetX = player.posX;
								desired = player.forwardSpeed;
								if(player.throttle != 0 && !boosted)
								{
									forwardSpeed += 4096 * (desired - forwardSpeed) >> 12;
								}
								break;
							}
							targetX = targetOffset();
							break;
						case 9:
							if(Game.gameMode != 1)
							{
								counted = false;
								Game.activeRivals--;
							}
							targetX = targetOffset();
							break;
						default:
							break;
					}
					// The longer since a pass, the more a rival ahead slows (90% after 16384, 60%
					// after 40960) and one behind speeds up. In mode 1, forwardSpeed jumps
					// straight to the new value.
					if(gap > 0 && (Game.playerRank > 1 || Game.gameMode == 1))
					{
						if(straightDist > 40960)
							desired = desired * 60 / 100;
						else if(straightDist > 16384)
							desired = desired * 90 / 100;
					}
					else if(gap < 0 && (Game.playerRank < Game.rivalCount - 1 || Game.gameMode == 1))
					{
						if(cornerDist > 40960)
						{
							if(Game.gameMode == 1)
							{
								if(band == 9)
									desired = maxSpeed * 150 / 100;
								else
									desired = maxSpeed * 130 / 100;
								forwardSpeed += 4096 * (desired - forwardSpeed) >> 12;
							}
							else
								desired = desired * 160 / 100;
						}
						else if(cornerDist > 16384)
						{
							if(Game.gameMode == 1)
							{
								desired = maxSpeed;
								forwardSpeed += 4096 * (desired - forwardSpeed) >> 12;
							}
							else
								desired = desired * 120 / 100;
						}
					}
				}
			}
			else
			{
				// Uncounted rivals are repositioned. Band 0 jumps 512 ahead at 150% of the
				// player's speed, and band 5 jumps 512 back at half. Bands 3 and 8 join the count
				// if there is room.
				switch(band)
				{
					case 0:
						desired = player.forwardSpeed * 150 / 100;
						moveAlong(512);
						break;
					case 2:
						desired = desired * 50 / 100;
						break;
					case 3:
						if(Game.activeRivals < Game.maxActiveRivals)
						{
							counted = true;
							Game.activeRivals++;
							desired = player.forwardSpeed * 110 / 100;
							straightDist = 0;
							cornerDist = 0;
						}
						break;
					case 5:
						desired = player.forwardSpeed * 50 / 100;
						moveAlong(-512);
						break;
					case 8:
						if(Game.activeRivals < Game.maxActiveRivals)
						{
							counted = true;
							Game.activeRivals++;
							desired = player.forwardSpeed * 90 / 100;
							straightDist = 0;
							cornerDist = 0;
						}
						break;
					case 9:
						desired = desired * 150 / 100;
						break;
					default:
						break;
				}
			}
			// Mode 1 matches the player's target while the shared boost flag is set and this car
			// is behind, and runs at 140% of it for the first 16384 of race time.
			if(Game.gameMode == 1)
			{
				if(boosted && gap < 0 && desired < player.targetSpeed)
				{
					desired = player.targetSpeed;
					forwardSpeed += 4096 * (desired - forwardSpeed) >> 12;
				}
				if(Game.raceTime < 16384L)
				{
					desired = player.targetSpeed * 140 / 100;
				}
			}
			else if(band != 7 && checkRivals)
			{
				// Other modes, on this car's check frame: near another rival (within 2000 when
				// four or more are counted), speed up by half when ahead of it and halve when
				// behind. A rank-0 rival stops this after 40960 without a pass.
				for(int n = 0; n < Game.rivalCount; n++)
				{
					RacerCar rival;
					if((rival = Game.rivals[n]).active && !rival.crashed)
					{
						int range = 1000;
						if(Game.activeRivals >= 4)
							range = 2000;
						int order = orderDistance(rival);
						if(rank != 0 || straightDist <= 40960)
						{
							if(order > 0 && order < range)
								desired = desired * 150 / 100;
							else if(order < 0 && order > -range)
								desired = desired * 50 / 100;
						}
						int dist = distanceTo(rival);
						// A rival within 200 can be side-swiped while ahead of the player and low;
						// spacing here uses the player's width.
						if(Game.frameCount > 30 && gap > 0 && dist > -200 && dist < 200 && height < 50 && turnCooldown <= 0 && rival.lateralDrift == 0
								&& Math.abs(steerAngle) <= 2 && lateralDrift == 0)
						{
							int spacing = (player.shapeData[8] + 6 * Math.abs(player.steerAngle)) * 2;
							if(posX > rival.posX && posX - rival.posX - spacing < 110)
							{
								lateralDrift = -8;
								turnCooldown = 2048;
							}
							else if(posX < rival.posX && rival.posX - posX - spacing < 110)
							{
								lateralDrift = 8;
								turnCooldown = 2048;
							}
						}
					}
				}
			}
			// A launched car holds speedMin. Otherwise the target stays between a quarter and 170%
			// of maxSpeed, and mode 1 has no upper cap.
			if(launched)
			{
				targetSpeed = speedMin;
				forwardSpeed = speedMin;
			}
			else if(desired < maxSpeed >> 2)
				targetSpeed = maxSpeed >> 2;
			else if(desired > maxSpeed * 170 / 100 && Game.gameMode != 1)
				targetSpeed = maxSpeed * 170 / 100;
			else
				targetSpeed = desired;
			// These override the clamp: maxSpeed when the player's throttle is 0, at most maxSpeed
			// in the player's final 150 segments, and the player's speed after four passes on a
			// crashed player.
			if(player.throttle == 0 && !player.crashed)
				targetSpeed = maxSpeed;
			if(Game.player.lap == Game.totalLaps && Game.player.trackIndex > Game.trackLength - 150 && targetSpeed > maxSpeed)
				targetSpeed = maxSpeed;
			if(player.lap == lap && wasBehind && aiWins >= 4)
				forwardSpeed = player.forwardSpeed;

			limitByRoad();

			if(Game.slowdownTime > 0x14000L)
				targetSpeed = maxSpeed;
			if(lap > Game.totalLaps)
			{
				targetSpeed = 0;
				throttle = 0;
			}
			applyMotion(dt, clampSteer( targetX ), false);
			updateRank();
			// Once a state ends, steer follows the curve; a curve between -5 and 5 that is not 0
			// keeps the previous steer.
			if(launched)
				steerAngle = 0;
			else if(stateTimer <= 0)
			{
				if(Game.curve[trackIndex] == 0)
					steerAngle = 0;
				if(Game.curve[trackIndex] <= -5)
					steerAngle = 1;
				else if(Game.curve[trackIndex] >= 5)
					steerAngle = -1;
			}
			// The finish is recorded once, on the step whose move changed lap, because applyMotion
			// set prevLap before moving.
			if(lap > Game.totalLaps)
			{
				finishedRace = true;
				if(lap != prevLap && Game.gameMode != 3 && Game.gameMode != 2)
				{
					Game.finishOrder[Game.finishCount] = index;
					Game.finishTimes[Game.finishCount] = Game.raceTime;
					Game.finishCount++;
				}
			}
			pickAnim();
			return;
		}

		// Finished or race over: join the count if there is room, then brake straight.
		if(!counted && Game.activeRivals < Game.maxActiveRivals)
		{
			counted = true;
			Game.activeRivals++;
		}
		targetSpeed = 0;
		turnRate = 0;
		steerAngle = 0;
		applyMotion(dt, 0, false);
	}

	/**
	 * Below scale 4096 the straight frame is used. Closer, frame 1 shows while steering, mirrored
	 * unless steerAngle is negative.
	 */
	private void drawRival(int x, int y, int scale)
	{
		if(!active)
			return;

		if( crashed ){
			drawCrashed(x, y);
		} else {
			int frame;
			int flip;
			if ( scale < 4096 ) {
				frame = 0;
				flip = 0;
			} else {
				frame = steerAngle == 0 ? 0 : 1;
				flip = steerAngle < 0 ? 0 : 1;
			}
			Game.drawCarSprite(frame, scale, x, y, flip);
		}
		flushSkid(x, y);
	}

	/**
	 * Swaps ranks when they disagree with track order (lap, then segment, then offset), so the car
	 * further along keeps the smaller number; equal spots count as this car behind. The XOR swap
	 * needs two different cars, since with this == other it zeroes the rank.
	 */
	final void swapOrder(RacerCar other)
	{
		if(this.lap > other.lap)
		{
			if(this.rank > other.rank)
			{
				this.rank ^= other.rank;
				other.rank ^= this.rank;
				this.rank ^= other.rank;
				return;
			}
		}
		else if(this.lap == other.lap)
		{
			if(this.trackIndex > other.trackIndex)
			{
				if(this.rank > other.rank)
				{
					this.rank ^= other.rank;
					other.rank ^= this.rank;
					this.rank ^= other.rank;
					return;
				}
			}
			else if(this.trackIndex == other.trackIndex)
			{
				if(this.trackOffset > other.trackOffset)
				{
					if(this.rank > other.rank)
					{
						this.rank ^= other.rank;
						other.rank ^= this.rank;
						this.rank ^= other.rank;
						return;
					}
				}
				else if(this.rank < other.rank)
				{
					this.rank ^= other.rank;
					other.rank ^= this.rank;
					this.rank ^= other.rank;
					return;
				}
			}
			else if(this.rank < other.rank)
			{
				this.rank ^= other.rank;
				other.rank ^= this.rank;
				this.rank ^= other.rank;
				return;
			}
		}
		else if(this.rank < other.rank)
		{
			this.rank ^= other.rank;
			other.rank ^= this.rank;
			this.rank ^= other.rank;
		}
	}

	/**
	 * Compares with the player only on the same lap. Passing the player raises Game.playerRank by
	 * one and dropping back lowers it; either change resets both distance timers.
	 */
	private void updateRank()
	{
		RacerCar player = Game.player;
		if(lap <= Game.totalLaps)
		{
			if(lap == player.lap && (trackIndex > player.trackIndex || trackIndex == player.trackIndex && trackOffset > player.trackOffset) && wasBehind)
			{
				if(Game.gameMode == 1 && Game.player.trackIndex > Game.trackLength - 50 && !Game.raceEnded)
					Game.showOvertake(0, 95);
				// Passes made while the player is crashed count in aiWins; after four, tickAi
				// matches the player's speed.
				if(player.crashed)
				{
					aiWins++;
				}
				wasBehind = false;
				Game.playerRank++;
				straightDist = 0;
				cornerDist = 0;
				return;
			}
			if(lap == player.lap && (trackIndex < player.trackIndex || trackIndex == player.trackIndex && trackOffset <= player.trackOffset) && ! wasBehind)
			{
				if(Game.gameMode == 1 && Game.player.trackIndex < Game.trackLength - 50 && !Game.raceEnded)
					Game.showOvertake(1, 95);
				wasBehind = true;
				Game.playerRank--;
				cornerDist = 0;
				straightDist = 0;
			}
		}
	}

	/**
	 * prev fields are set after the move, so the first step shows no motion. The static boost and
	 * jitter fields reset here are shared by all cars.
	 */
	final void initCar(int lap, int trackIndex, int trackOffset, int moveDistance)
	{
		steerAngle = 0;
		posX = 0;
		prevPosX = posX;
		this.lap = lap;
		this.trackIndex = trackIndex;
		this.trackOffset = trackOffset;
		finishedRace = false;
		// For the player, moveAlong also shifts the lean by the curves crossed.
		moveAlong(moveDistance);
		sideAnim = 0;
		sideCount = 0;
		prevLap = this.lap;
		prevTrackOffset = this.trackOffset;
		prevTrackIndex = this.trackIndex;
		launched = false;
		crashSide = 0;
		trickIndex = -1;
		gripTimer = 0;
		recoverTimer = 0;
		boostCount = 0;
		boostLevel = 0;
		boostStep = 0;
		height = 0;
		climbSpeed = 0;
		skidTimer = 0;
		skidCount = 4;
		sideGap = 0;
		itemKind = 0;
		forwardSpeed = 0;
		speedDelta = 0;
		stepDist = 0;
		throttle = 1;
		// The cruise target comes from gearTargets[1], which must be filled first.
		targetSpeed = gearTargets[ throttle ];
		inCollision = false;
		trafficTimer = 0;
		stateTimer = 0;
		crashed = false;
		turnRate = 0;
		steerAngle = 0;
		prevSteer = steerAngle;
		if(kind == 0)
		{
			jitterY = 0;
			jitterTimer = 1228;
		}
		band = -1;
		edgeState = 0;
	}

	/**
	 * Collision, motion and copyFrom read these arrays, so the car must not be used afterwards.
	 * System.gc only requests a collection.
	 */
	final void releaseArrays()
	{
		gearTargets = null;
		shapeData = null;
		System.gc();
	}

	/**
	 * Reads Game.keys into lean, drift, brake and boost, picks the gear target and moves with
	 * applyMotion. It then eases the shown lean and derives steerAngle from the gap left; after
	 * the race it coasts to a stop.
	 */
	final void tickPhysics(int dt)
	{
		prevSteer = steerAngle;
		advanceFrame( dt );
		if ( flashTimer > 0 ) flashTimer -= dt;

		// In mode 4, control also stops once on the ground past the last lap.
		if( !Game.raceEnded && ( Game.gameMode != 4 || height != 0 || lap <= Game.totalLaps ) ) {
			boolean grounded = height == 0;
			// On the ground no steer target is used; in the air turnRate grows by 1/16 per 4096
			// time units.
			int steerTarget;
			if(grounded)
				steerTarget = 0;
			else
				steerTarget = turnRate + ((turnRate >> 4) * dt >> 12);

			byte boostKey = Game.keys[1];

			// Negative key values mean released and positive values held; trick selection needs
			// exactly 1.
			boolean boostReleased = boostKey < 0;
			boolean boostHeld = boostKey > 0;

			if(launched)
			{
				// Tricks start above 300 while launched and armed. Keys 3, 1, 2, 4, 5 pick tricks
				// 0–4, a later key in that list overriding. A trick runs an intro until its
				// animation ends, loops while the key stays down, then plays an ending.
				if(height > 300 && trickIndex == -1 && trickArmed)
				{
					if(Game.keys[3] == 1)
					{
						trickIndex = 0;
						trickKey = 3;
					}
					if(Game.keys[1] == 1)
					{
						trickIndex = 1;
						trickKey = 1;
					}
					if(Game.keys[2] == 1)
					{
						trickIndex = 2;
						trickKey = 2;
					}
					if(Game.keys[4] == 1)
					{
						trickIndex = 3;
						trickKey = 4;
					}
					if(Game.keys[5] == 1)
					{
						trickIndex = 4;
						trickKey = 5;
					}
					trickStep = 0;
					if(trickIndex >= 0)
					{
						Game.startTrick( trickIndex );
					}
				}
				else if(trickIndex != -1)
				{
					if(trickStep == 0 && animDone)
						trickStep++;
					else if(trickStep == 1 && Game.keys[trickKey] <= 0)
						trickStep++;
					else if(trickStep == 2 && animDone)
						trickIndex = -1;
				}
				if(boostReleased)
					trickArmed = true;
			}

			// Autopilot refills nitro, follows the curve, steers to the centre, and in mode 1
			// drifts toward the nearest rival every 8192.
			if( Game.autoPilot ) {
				resetNitro();
				Game.leanTarget = Game.curve[trackIndex];
				steerTarget = clampSteer( 0 );
				if ( turnCooldown > 0 ) {
					turnCooldown -= dt;
				} else if ( Game.gameMode == 1 && lateralDrift == 0 ) {
					lateralDrift = findNearestRival();
					turnCooldown = 8192;
				}
			} else if (! crashed ) {
				// Steer rate is 12, or 20 when only keys 7 or 8 are held on the ground. Keys 3 or
				// 4, or 7/8 in the air, trim steerLimit by two; with no lean key held it keeps its
				// last value.
				int steerRate = 12;
				if ( Game.keys[3] <= 0 && Game.keys[4] <= 0 ) {
					if ( Game.keys[7] > 0 || Game.keys[8] > 0 ) {
						if ( height <= 0 ) {
							steerRate = 20;
							steerLimit = Tuning.leanSteps.length;
						} else {
							steerLimit = Tuning.leanSteps.length - 2;
						}
					}
				} else {
					steerLimit = Tuning.leanSteps.length - 2;
				}

				if ( gripTimer > 0 ) steerRate /= 2;

				// leanMomentum counts the held lean direction from -8 to 8. Beyond leanThreshold
				// (6) the lean keeps going without keys and eases more slowly.
				Game.leanThreshold = 6;

				int prevMomentum = Game.leanMomentum;

				if ( Game.keys[3] <= 0 && Game.keys[4] <= 0 && Game.keys[7] <= 0 && Game.keys[8] <= 0 ) {
					// With no lean keys held, the lean target eases back to 0 at 2·dt/4096 of it
					// plus 1 per step, from either side.
					Game.leanTarget -= Math.min(Math.max( dt << 1, 0 ), 0x1000) * Game.leanTarget / 4096 + Integer.signum(Game.leanTarget);
				}
				if ( !boosted && !launched ) {
					if ( Game.keys[3] <= 0 && Game.keys[7] <= 0 ) {
						if ( Game.keys[4] > 0 || Game.keys[8] > 0 ) {
							Game.leanMomentum++;
							if ( Game.leanMomentum > 8 ) Game.leanMomentum = 8;
						}
					} else {
						Game.leanMomentum--;
						if ( Game.leanMomentum < -8 ) Game.leanMomentum = -8;
					}
				}

				if( Game.keys[3] <= 0 && Game.keys[7] <= 0 || boosted || launched ) {
					if( ( Game.keys[4] > 0 || Game.keys[8] > 0 ) && !boosted && !launched ) {
						Game.leanTarget += steerRate;
						// On a curve bending the other way, holding adds pull = curve·|momentum|/8
						// + curve/10: curve -20 at momentum 8 gives -22, so 22 more lean.
						if ( Game.curve[trackIndex] < 0 ) {
							int bend = Game.curve[trackIndex];
							int pull = bend*Math.abs(Game.leanMomentum)/8 + bend/10;
							Game.leanTarget -= pull;
						}
						if(Game.leanTarget > 110) Game.leanTarget = 110;
					}
				} else {
					Game.leanTarget -= steerRate;
					if ( Game.curve[trackIndex] > 0 ) {
						int bend = Game.curve[ trackIndex ];
						int pull = bend*Math.abs(Game.leanMomentum)/8 + bend / 10;
						Game.leanTarget -= pull;
					}
					if( Game.leanTarget < -110 ) Game.leanTarget = -110;
				}
				// With no keys, strong momentum keeps leaning at half rate (full on curves) and
				// decays every 4th frame; weak momentum decays every 3rd frame.
				if ( Game.keys[3] <= 0 && Game.keys[4] <= 0 && Game.keys[7] <= 0 && Game.keys[8] <= 0 ) {
					if( Game.leanMomentum < -Game.leanThreshold ) {
						Game.leanTarget -= steerRate >> 1;
						if ( Game.curve[trackIndex] != 0 )
						{
							Game.leanTarget -= steerRate >> 1;
						}
						if(Game.leanTarget < -110) Game.leanTarget = -110;
						if(Game.frameCount % 4 == 0) Game.leanMomentum++;
					}
					else if( Game.leanMomentum > Game.leanThreshold ) {
						Game.leanTarget += steerRate >> 1;
						if ( Game.curve[trackIndex] != 0 )
						{
							Game.leanTarget += steerRate >> 1;
						}
						if(Game.leanTarget > 110) Game.leanTarget = 110;
						if(Game.frameCount % 4 == 0) Game.leanMomentum--;
					} else if( Game.leanMomentum < 0 ) {
						if(Game.frameCount % 3 == 0) Game.leanMomentum++;
					} else if( Game.leanMomentum > 0 && Game.frameCount % 3 == 0 )
						Game.leanMomentum--;
				}

				// Falling back within the threshold from above sets leanRecover to ±6. applyMotion
				// counts it down, and it slows the lean easing below.
				if( Math.abs( Game.leanMomentum ) <= Game.leanThreshold && Math.abs(prevMomentum) > Game.leanThreshold && Math.abs(Game.leanMomentum) <= Game.leanThreshold ) {
					Game.leanRecover = prevMomentum > 0 ? 6 : -6;
				}
				// A drift starts only when not already drifting, with steer within ±2 and neither
				// launched nor boosted. lateralDrift ±8 shrinks by one per applyMotion, so a drift
				// lasts eight steps.
				if ( lateralDrift == 0 ) {

					boolean isStable = Math.abs(steerAngle) <= 2 && !launched && !boosted;

					if ( Game.keys[9] > 0 ) {
						if (isStable) {
							lateralDrift = -8;
						}
					} else if ( Game.keys[10] > 0 ) {
						if ( isStable ) {
							lateralDrift = 8;
						}
					}
					else if ( Game.keys[5] > 0 && isStable ) {
						// side toward the nearest rival, random when none is close
						lateralDrift = findNearestRival();
						if ( lateralDrift == 0 ) {
							if ( Util.random( 0, 100 ) < 50 )
								lateralDrift = -8;
							else
								lateralDrift = 8;
						}
					}
				}

				// On the ground, key 2 brakes: throttle 0, grip halved, boost ended. Boost held
				// while low and not launched boosts and disarms tricks. Otherwise the car cruises
				// while boostCount and boostMeter step back toward 0.
				if ( Game.keys[2] > 0 ) {
					if( grounded && throttle != 0 ) {
						gripTimer /= 2;
						if(throttle > 1)
							boosted = false;
						throttle = 0;
					}
				} else if ( boostHeld && height < 100 && ! launched ) {
					boostOnce();
					trickArmed = false;
				} else {
					boosted = false;
					throttle = 1;
					if(boostCount > 0) {
						if(Game.boostMeter > 0) {
							Game.boostMeter -= 50;
							if(Game.boostMeter < 0) Game.boostMeter = 0;
						}
						boostCount--;
					}
					if(Game.boostMeter < 0) {
						Game.boostMeter += 50;
						if(Game.boostMeter > 0) Game.boostMeter = 0;
					}
				}
			}
			// boostCharge is pinned at 0xbfff in mode 4; otherwise it decays by dt every step,
			// boosting included.
			if( Game.gameMode == 4 ) {
				boostCharge = 0xbfff;
			} else if(boostCharge > 0) {
				boostCharge -= dt;
				if(boostCharge <= 0) boostCharge = 0;
			}

			// The target is 0x6f147 while shakeTimer runs, the current speed in the air, and the
			// gear target on the ground.
			if(shakeTimer > 0) {
				targetSpeed = 0x6f147;
				shakeTimer -= dt;
				if(shakeTimer < 0) shakeTimer = 0;
			} else if( !grounded ) {
				targetSpeed = forwardSpeed;
			} else {
				targetSpeed = this.gearTargets[throttle];
			}
			if( grounded && throttle != 0) {
				// slow down when hanging over the road edge
				int overhang;
				// overhang is how far the centre is past a road limit. It cuts the target by
				// overhang·50/(2·shoulderWidth) percent, over 120 instead of 100 when edgeState is
				// 1 or 2. Example: shoulderWidth 100 and overhang 100 give 75%, or about 62% over
				// 120.
				if((overhang = leftLimit() - posX) < 0) overhang = posX - rightLimit();
				if(overhang > 0) {
					int divisor = 100;
					if(edgeState == 1 || edgeState == 2) {
						divisor = 120;
					}
					targetSpeed = targetSpeed * (100 - overhang * 50 / (Game.shoulderWidth << 1)) / divisor;
				}
			}
			limitByRoad();
			if( Game.slowdownTime > 0x14000L) {
				targetSpeed /= 2;
			}
			// The curve slide applies only on the ground, upright, without boost or autopilot.
			applyMotion(dt, steerTarget, grounded && !crashed && !boosted && !Game.autoPilot);
			boolean landed = height == 0;

			// Landing from above 100 resets the ring and makes six spawnSmoke calls: dust on dusty
			// surfaces, plus smoke if overheated.
			if( touchedDown && !crashed) {
				skidTimer = 24;
				boolean dusty = Game.dustySurface[Game.surfaceType[trackIndex]];
				if(peakHeight > 100) {
					resetSmoke();
					spawnSmoke(0, 1228, 30, dusty);
					spawnSmoke(0, 1228, 30, dusty);
					spawnSmoke(0, 1228, 30, dusty);
					spawnSmoke(0, 1228, 30, dusty);
					spawnSmoke(0, 1228, 30, dusty);
					spawnSmoke(0, 1228, 30, dusty);
				}
			}
			if ( forwardSpeed > 0 ) {
				tickJitter( dt );
			}
			if ( !retired ) {
				// skidTime restarts when the steer reaches ±2 on the ground. Leaving ±2, or taking
				// off, sets skidStart to -1.
				if ( landed ) {
					if ( prevSteer != steerAngle || touchedDown ) {
						if ( Math.abs( steerAngle ) == 2 ) {
							skidTime = 0;
						} else if( Math.abs( prevSteer ) == 2 ) {
							skidStart = -1;
						}
					}
				} else if ( skidStart >= 0 ) {
					skidStart = -1;
				}
			}
			if ( skidStart >= 0 ) {
				skidTime += dt;
			}

			// The shown lean moves toward the target by a ninth of the gap with strong momentum, a
			// seventh while recovering, else a sixth. The step is at least 1 and never overshoots:
			// a gap of 30 moves 5, then 25 moves 4.
			int leanGoal = Game.leanTarget;
			int gap = leanGoal - Game.lean;

			if( gap != 0 ) {
				int leanStep;
				if ( Math.abs( Game.leanMomentum ) > Game.leanThreshold ) {
					leanStep = gap/9;
				} else if ( Game.leanRecover != 0 ) {
					leanStep = gap/7;
				} else {
					leanStep = gap/6;
				}

				if ( leanStep == 0 ) {
					leanStep = gap > 0 ? 1 : -1;
				}

				Game.lean += leanStep;

				if(gap > 0 && Game.lean > leanGoal) {
					Game.lean = leanGoal;
				} else if( gap < 0 && Game.lean < leanGoal ) {
					Game.lean = leanGoal;
				}
			}
			Game.leanDisplay = Game.lean + trailOffset;

			// steerAngle is ±(i+1) for the largest i below steerLimit whose leanSteps entry the
			// gap exceeds, else 0. If the steps were 5, 15 and 30, a gap of -20 would give -2.
			steerAngle = 0;
			int steerGap = Game.leanTarget - Game.lean;

			for(int i = 0; i < steerLimit; i++) {
				if( steerGap > 0 && steerGap > Tuning.leanSteps[i] || steerGap < 0 && steerGap < -Tuning.leanSteps[i] ) {
					steerAngle = (steerGap >= 0 ? 1 : -1) * (i+1);
				}
			}
			if( steerGap > 0 && steerGap > Tuning.leanSteps[steerLimit-1] || steerGap < 0 && steerGap < -Tuning.leanSteps[steerLimit-1] ) {
				steerAngle = (steerGap >= 0 ? 1 : -1) * steerLimit;
			}

			pickAnim();

			// On dusty surfaces while low, and while skidTimer counts or steer is past ±1,
			// skidCount particles are thrown opposite the steer. They scatter instead when
			// straight, airborne or in animation 18.
			if( Game.dustySurface[Game.surfaceType[trackIndex]] && (--skidTimer > 0 || Math.abs(steerAngle) > 1) && height < 100 ) {
				int scatter = steerAngle != 0 && height == 0 && animId != 18 ? 0 : 1;
				for(int n = 0; n < skidCount; n++) {
					int vx = scatter != 0 ? Util.random(-4, 5) : -steerAngle*4;
					int vy = scatter != 0 ? Util.random(-5, -4) : Util.random( -6, -2 );
					Game.spawnParticle(screenX - 7*steerAngle + Util.random( Math.min( 0, -5*steerAngle ), Math.max( 0, -5*steerAngle ) ), screenY + Util.random( -4, 5 ), vx, vy);
				}
			}

			// Next step's count is 8 per steer step; boostOnce adds 40 to it before the particles
			// spawn.
			skidCount = 8 * Math.abs( steerAngle );

			// Nitro refills maxNitro per 40960 time units. When dt·maxNitro is below 40960, the
			// step adds nothing.
			if(nitro < maxNitro)
				nitro += dt * maxNitro / 40960;
			return;
		}

		// After the race the car slows by 170666 per 4096 time units and moves a quarter of the
		// way to the clamped centre each step (posX 200 becomes 150).
		turnRate = 0;
		boosted = false;
		forwardSpeed -= 170666 * dt >> 12;
		if ( forwardSpeed < 0 ) forwardSpeed = 0;
		targetSpeed = forwardSpeed;
		posX += clampSteer( 0 ) >> 2;
		applyMotion( dt, 0, false );
		skidTime += dt;

		if ( !crashed && retired ) {
			throttle = 0;
			skidStart = -1;
			steerAngle = 0;
		}
		pickAnim();

		spawnSmoke( dt, 1228, 30, false );
	}

	/**
	 * Priority order: crash, trick, stopped, side drift, side hit, bounce, airborne, boost,
	 * restart, fast rival, grip, else 8 + steerAngle. Straight poses zero steerAngle and, for the
	 * player, the lean target.
	 */
	private void pickAnim() {

		itemKind = 0;
		int anim = 8 + steerAngle;
		boolean loop = true;

		if(crashed) {
			if(stateId != 9) {
				if ( stateId == 5 ) {
					anim = facing == -1 ? 53 : 50;
				} else {
					anim = stateId == 11 ? 8 : stateId == 12 ? 8 : facing == -1 ? 53 : 50;
				}
			}
			loop = false;
		} else if ( launched && trickIndex != -1 ) {
			// Each trick uses three animations from 34, so trick 2 at step 1 is 41, which loops.
			anim = 34 + trickIndex*3 + trickStep;
			loop = trickStep == 1;
			steerAngle = 0;
		} else if ( forwardSpeed == 0 ) {
			// Stopped, 32 plays once and then 30 idles; moving off from 30 plays 31 first.
			if ( animId == 30 ) {
				anim = 30;
				loop = true;
			} else {
				anim = 32;
				loop = false;
				if ( animDone ) anim = 30;
			}
			steerAngle = 0;
			if ( kind == 0 ) {
				Game.leanTarget = 0;
			}
		} else if ( lateralDrift > 0 ) {
			// A right drift uses 24 + sideAnim and a left one 20 + sideAnim. Side-hit animations
			// 29 and 28 clear crashSide when done.
			anim = 24 + sideAnim;
			loop = false;
			steerAngle = 0;
			if ( kind == 0 ) {
				Game.leanTarget = 0;
			}
		} else if ( lateralDrift < 0 ) {
			anim = 20 + sideAnim;
			loop = false;
			steerAngle = 0;
			if ( kind == 0 ) {
				Game.leanTarget = 0;
			}
		} else if ( crashSide == -1 ) {
			anim = 29;
			loop = false;
			if ( animDone ) crashSide = 0;
			steerAngle = 0;
			if ( kind == 0 ) {
				Game.leanTarget = 0;
			}
		} else if ( crashSide == 1 ) {
			anim = 28;
			loop = false;
			if ( animDone ) crashSide = 0;
			steerAngle = 0;
			if ( kind == 0 ) {
				Game.leanTarget = 0;
			}
		} else if(bounceTimer > 0 && Math.abs(steerAngle) < 2 && ! skidBlocked) {
			anim = 33;
			loop = false;
		} else if (height > 10 && Math.abs(steerAngle) < 2 && ! skidBlocked) {
			anim = 55;
			loop = true;
		} else if ( kind == 0 && boostCount > 0 ) {
			// While boostCount is at most animation 17's length, boosting plays 17 and releasing
			// plays 19; past that, 18 loops.
			if ( boosted && boostCount < animSet.frameCount( 17 ) + 1 ) {
				anim = 17;
				steerAngle = 0;
				loop = false;
			} else if ( ! boosted && boostCount < animSet.frameCount( 17 ) + 1 ) {
				anim = 19;
				steerAngle = 0;
				loop = false;
			} else {
				anim = 18;
				steerAngle = 0;
				loop = true;
			}
		} else if ( kind == 0 && boosted ) {
			anim = 8;
			loop = true;
		} else if (forwardSpeed > 0 && animId == 30 ) {
			anim = 31;
			loop = false;
			steerAngle = 0;
			if ( animDone ) {
				anim = 8 + steerAngle;
				loop = true;
			}
		} else if(kind == 1 && forwardSpeed > Game.player.targetSpeed * 130/100 && Game.player.targetSpeed != 0 ) {
			// A rival going over 130% of the player's target shows loop 18.
			anim = 18;
			steerAngle = 0;
			loop = true;
		} else if(gripTimer > 0 && Math.abs(steerAngle) < 2) {
			anim = 56;
			loop = true;
		}
		setAnim( anim, loop );
	}

	/**
	 * The shake sign alternates, with a shake of 2 only at level 3. throttle becomes 2 +
	 * boostCharge/16384, and boostRate·4 is added to the charge; going past 0xc000 crashes and
	 * empties it.
	 */
	private void boostOnce() {
		int shake = 0;
		if ( boostLevel == 3 ) {
			shake = 2;
		}
		Game.shakeSign = -Game.shakeSign;

		Game.shakeCamera(shake*Game.shakeSign, 0);
		Game.shakeTime = 0x1800;
		throttle = 2 + boostCharge / 16384;
		skidTimer = 20;
		skidCount += 40;

		int heat;
		// heat is the charge as a percent of 49152. From levels[0] upward it grows boostCount up
		// to animation 17's length plus one.
		if ( (heat = 100 * boostCharge / 49152) >= BoostTable.levels[0] && boostCount < animSet.frameCount( 17 ) + 1 ) {
			boostCount++;
		}
		boostStep++;

		// A new boost starts at level 0, or 2 if heat reaches levels[2]. When boostStep reaches
		// the frame count of the current level, 0 goes to 1, 1 to 2 only above levels[2], and 2 to
		// 3.
		if ( ! boosted ) {
			if ( heat < BoostTable.levels[2] ) boostLevel = 0;
			else boostLevel = 2;
			boostStep = 0;
		}
		if ( boostSprite.frameCount( boostLevel ) == boostStep ) {
			if ( boostLevel == 1 ) {
				if ( heat > BoostTable.levels[2] ) {
					boostLevel = 2;
					boostStep = 0;
				}
			} else if(boostLevel == 0) {
				boostLevel = 1;
			} else if(boostLevel == 2) {
				boostLevel = 3;
			}
			boostStep = 0;
		}
		boosted = true;
		if (Game.gameMode != 4 ) {
			boostCharge += Game.boostRate << 2;
			// boostRate 100 adds 400 a step, so from empty the charge passes 49152 on the 123rd
			// step, before the decay in tickPhysics.
			if ( boostCharge > 0xc000 ) {
				setState( 0 );
				boostCharge = 0;
			}
		}
	}

	/**
	 * Each refill is 1228 when straight, 819 at steer ±1 and 409 beyond; adding keeps any
	 * overshoot.
	 */
	private void tickJitter(int dt)
	{
		jitterTimer -= dt;
		if ( jitterTimer <= 0) {
			jitterY = Util.random(-1, 2);
			if(steerAngle == 0)
			{
				jitterTimer += 1228;
				return;
			}
			if(Math.abs(steerAngle) == 1)
			{
				jitterTimer += 819;
				return;
			}
			jitterTimer += 409;
		}
	}

	/**
	 * Draws the object flash first, progressing over 1638, then the car with jitter, then the
	 * wheel marks and the queued effect. A crashed car skips the wheel marks.
	 */
	private void drawPlayer(int x, int y)
	{
		if(flashTimer > 0)
		{
			drawAtProgress( Game.sprites[effectIndex], effectBase, x + effectOffset, y, 1638 - flashTimer, 1638 );
		}
		int carY = y + jitterY;
		if(crashed)
		{
			drawCrashed(x, carY);
			flushSkid(x, carY);
			return;
		}
		drawAt(x, carY, Game.playerPalette, 0);
		int wheels = 0;
		// A segment is solid when its kind in bits 0x1c0 is none of 256, 320, 448, 384 and 128;
		// there, a low car gets wheel bit 16.
		boolean solidRoad = (Game.segmentFlags[trackIndex] & 0x1c0) != 256 && (Game.segmentFlags[trackIndex] & 0x1c0) != 320 && (Game.segmentFlags[trackIndex] & 0x1c0) != 448
				&& (Game.segmentFlags[trackIndex] & 0x1c0) != 384 && (Game.segmentFlags[trackIndex] & 0x1c0) != 128;
		if(height < 100 && solidRoad)
			wheels = 16;
		drawTail( wheels, jitterY );
		flushSkid(x, carY);
	}

	/**
	 * Clears all 15 lifetimes and restarts the ring at 0.
	 */
	private static void resetSmoke()
	{
		for(int i = 0; i < 15; i++)
			dustLife[i] = 0;

		dustHead = 0;
	}

	/**
	 * Ages live entries by dt, then writes dust when asked and smoke when overheated (charge over
	 * 34406, outside mode 4) or crashed. Smoke's max life is 1.5 times life, so 1228 gives 1842.
	 */
	private void spawnSmoke(int dt, int life, int spread, boolean dust)
	{
		for(int i = 0; i < 15; i++)
			if(dustLife[i] > 0)
				dustLife[i] -= dt;

		if(dust)
		{
			dustLife[dustHead] = life;
			dustMaxLife[dustHead] = life;
			dustKind[dustHead] = 0;
			// Animations 0–16 shift the dust by 7 per steer step.
			if(animId >= 0 && animId <= 16)
				dustX[dustHead] = screenX - 7 * steerAngle;
			else
				dustX[dustHead] = screenX;
			dustDrift[dustHead] = Util.random(-25 - 8 * steerAngle, 25 - 8 * steerAngle);
			dustY[dustHead] = screenY;
			dustHead = (dustHead + 1) % 15;
		}

		boolean overheated = boostCharge > 34406;
		if ( Game.gameMode == 4 ) overheated = false;

		if (overheated || crashed ) {
			dustLife[dustHead] = life;
			dustMaxLife[dustHead] = 3*(life>>1);
			dustKind[dustHead] = 1;
			dustX[dustHead] = screenX - 5*steerAngle + Util.random( -spread, spread + 1 );
			dustDrift[dustHead] = Util.random(-10, 10);
			dustY[dustHead] = screenY;
			dustHead = (dustHead + 1) % 15;
		}
	}

	/**
	 * Reads row 9 while boosting, else 8 − |steerAngle|, so steer 3 reads row 5; a null row draws
	 * nothing.
	 */
	private void drawTail(int sides, int offsetY)
	{
		byte[] skidFrames;

		if(boosted){
			skidFrames = skidSamples[9];
		} else {
			skidFrames = skidSamples[8 - Math.abs(steerAngle)];
		}

		if ( skidFrames == null ) return;
	}

	/**
	 * Returns -8 if the closest active, counted rival in band 4 or 7 is to the left, 8 if to the
	 * right, 0 if none is within 9999.
	 */
	private int findNearestRival()
	{
		int best = 0;
		int bestDist = 9999;
		for(int i = 0; i < Game.rivalCount; i++)
		{
			int delta;
			if((Game.rivals[i].band == 4 || Game.rivals[i].band == 7) && Game.rivals[i].active && Game.rivals[i].counted && Math.abs(delta = Game.rivals[i].posX - posX) < bestDist)
			{
				bestDist = Math.min(bestDist, Math.abs(delta));
				best = delta < 0 ? -8 : 8;
			}
		}

		return best;
	}

	/**
	 * Along-track gap from target to this car; orderDistance does the same with the previous
	 * positions.
	 */
	private int distanceTo(RacerCar target)
	{
		return wrapDistance(lap, trackIndex, trackOffset, target.lap, target.trackIndex, target.trackOffset);
	}

	private int orderDistance(RacerCar target)
	{
		return wrapDistance(prevLap, prevTrackIndex, prevTrackOffset, target.prevLap, target.prevTrackIndex, target.prevTrackOffset);
	}

	/**
	 * Distance along the track in 1/256 segment units, wrapped so it is at most half a lap ahead.
	 */
	private static int wrapDistance(int aLap, int aTrack, int aOff, int bLap, int bTrack, int bOff)
	{
		// Laps are only subtracted, so a large negative gap comes back as it is. Example:
		// trackLength 1000, lap 2 segment 10 against lap 1 segment 990 gives 20 segments, times
		// 256 plus the offset gap.
		int result;
		for(result = (aLap - bLap) * Game.trackLength + (aTrack - bTrack); result > Game.trackLength >> 1; result -= Game.trackLength) {}
		return (result << 8) + aOff - bOff;
	}

	/**
	 * Same wrap as wrapDistance, in whole segments with no offsets.
	 */
	private static int wrapDelta(int aLap, int aTrack, int bLap, int bTrack)
	{
		int result;
		for(result = (aLap - bLap) * Game.trackLength + (aTrack - bTrack); result > Game.trackLength >> 1; result -= Game.trackLength) {}
		return result;
	}

	/**
	 * Steps may be negative and wrap segments and laps. For the player, the curve of each segment
	 * crossed goes into lean and leanTarget, weighted by the share covered and divided by 3 while
	 * boosting.
	 */
	final void moveAlong(int step)
	{
		int curveDivisor;
		if(kind == 0)
		{
			curveDivisor = 1;
			if(boosted)
				curveDivisor = 3;
			if(trackOffset + step < 256)
			{
				// Staying inside the segment adds curve·step/256.
				Game.leanTarget += Game.curve[ trackIndex ]*step/curveDivisor/256;
				Game.lean += Game.curve[ trackIndex ]*step/curveDivisor/256;
			}
			else
			{
				// Crossing from a curved segment raises curveStrain by 250; crossing from a
				// straight one lowers it by 250, within ±2500.
				if(Game.curve[trackIndex] != 0) {
					Game.curveStrain += 250;
				} else {
					Game.curveStrain -= 250;
				}
				if(Game.curveStrain < -2500) Game.curveStrain = -2500;
				if(Game.curveStrain > 2500) Game.curveStrain = 2500;

				int rest = step;
				// Example: curve 30, offset 200 and step 100: the first 56 add 30·56/256 = 6, and
				// the last 44 add the next curve·44/256.
				int firstPart = 256 - trackOffset;
				Game.leanTarget += Game.curve[trackIndex]*firstPart/curveDivisor/256;
				Game.lean += Game.curve[trackIndex]*firstPart/curveDivisor/256;
				rest -= firstPart;
				int seg = trackIndex;

				while(rest > 256)
				{
					seg++;
					if(seg == Game.trackLength) seg = 0;
					Game.leanTarget += Game.curve[seg] / curveDivisor;
					Game.lean += Game.curve[seg] / curveDivisor;
					rest -= 256;
				}
				if(rest > 0) {
					seg++;
					if(seg == Game.trackLength) seg = 0;
					Game.leanTarget += Game.curve[seg]*rest/curveDivisor/256;
					Game.lean += Game.curve[seg]*rest/curveDivisor/256;
				}
			}
			if(Game.leanTarget > 110) {
				Game.leanTarget = 110;
			} else if(Game.leanTarget < -110) {
				Game.leanTarget = -110;
			}
			if(Game.lean > 110) {
				Game.lean = 110;
			} else if(Game.lean < -110) {
				Game.lean = -110;
			}
			// The backgrounds scroll by step·curve/580.
			Game.skyScroll += step*Game.curve[trackIndex]/580;
			Game.groundScroll += step*Game.curve[trackIndex]/580;
		}
		trackOffset += step;
		// Each segment completed forward adds its curve and slope to the player's totals.
		while(trackOffset >= 256)
		{
			if(kind == 0)
			{
				Game.totalCurve += Game.curve[trackIndex];
				Game.totalSlope += Game.slope[trackIndex];
			}
			trackOffset -= 256;
			trackIndex++;
			if(trackIndex == Game.trackLength)
			{
				lap++;
				trackIndex = 0;
			}
		}
		while(trackOffset < 0)
		{
			trackOffset += 256;
			trackIndex--;
			if(trackIndex < 0)
			{
				trackIndex = Game.trackLength - 1;
				lap--;
			}
		}
	}

	/**
	 * 5% off on curves past ±5 and on climbs above 10, 15% more on descents below -10; a boosting
	 * player within 20 of the road is exempt. Example: 100000 on a curved climb becomes 95000,
	 * then 90250.
	 */
	private void limitByRoad()
	{
		if ( kind == 0 && boosted && height <= 20 ) return;

		if ( Game.curve[trackIndex] < -5 || Game.curve[ trackIndex ] > 5 ) {
			targetSpeed = targetSpeed * 95 / 100;
		}
		if ( Game.slope[trackIndex] > 10 ) {
			targetSpeed = targetSpeed * 95 / 100;
		}
		if ( Game.slope[trackIndex] < -10 ) {
			targetSpeed = targetSpeed * 115 / 100;
		}
	}

	/**
	 * Shared motion step for all cars. It saves prev fields first, which checkScenery and
	 * checkCollision compare against, then updates speed, turn, position, jumps and edges.
	 */
	private void applyMotion(int dt, int steerTarget, boolean drifting)
	{
		prevPosX = posX;
		prevTrackOffset = trackOffset;
		prevTrackIndex = trackIndex;
		prevLap = lap;
		if(gripTimer > 0)
		{
			gripTimer -= dt;
			if(kind == 1)
				targetSpeed = targetSpeed * 20 / 100;
		}

		// Speed changes only free of contact states and within 20 of the road.
		if(!inCollision && height < 20)
		{
			if(targetSpeed == 0)
			{
				// Braking is brakeRate per 4096 time units, doubled after the race.
				speedDelta = -((Game.raceEnded ? brakeRate * 2 : brakeRate) * dt >> 12);
				forwardSpeed += speedDelta;
				if(forwardSpeed < 0)
					forwardSpeed = 0;
			}
			else
			{
				// The blend factor dt·gear·rate/4096 is capped at 4096, a full jump, with gear 6
				// when boosting and half rate when slowing. A flat 2000 per 4096 time units is
				// then added. Example: dt 100, rate 2048, speed 0, target 100000: factor 50 gives
				// +1220, then +48.
				int gearFactor = 1;
				if ( throttle >= 2 ) gearFactor = 6;
				int rate = this.accelRate;
				if(forwardSpeed > targetSpeed)
					rate = this.accelRate >> 1;
				// speedDelta holds just the blended change.
				speedDelta = forwardSpeed;
				forwardSpeed += Math.min(Math.max( dt * gearFactor * rate >> 12, 0), 0x1000) * (targetSpeed - forwardSpeed) >> 12;
				speedDelta = forwardSpeed - speedDelta;
				forwardSpeed += 2000 * dt >> 12;
			}
		}

		if(forwardSpeed == 0)
		{
			turnRate = 0;
			if(kind == 0)
				slideOffset = 0;
		}
		else
		{
			// turnRate decays toward 0 by dt·sideVel/shapeData[1], stopping at 0. It then moves
			// toward steerTarget by dt·gap/shapeData[0], at least 1, doubled in the air and ×4 for
			// non-player cars.
			int decay;
			if(Math.abs( decay = dt * sideVel / shapeData[1] ) >= Math.abs(turnRate))
			{
				turnRate = 0;
			}
			else if(turnRate < 0)
			{
				turnRate += decay;
			}
			else if(turnRate > 0)
			{
				turnRate -= decay;
			}
			if(steerTarget != 0)
			{
				int turn = dt * (steerTarget - turnRate) / shapeData[0];
				if(turnRate != steerTarget && turn == 0)
					turn = steerTarget >= 0 ? 1 : -1;
				if(height != 0)
					turn <<= 1;
				if(kind != 0)
					turn <<= 2;
				turnRate += turn;
			}
		}
		int moveSpeed = forwardSpeed;
		// The player moves with half of any speed above 261688 removed, so 300000 moves as 280844.
		if(kind == 0)
		{
			if (moveSpeed > 261688)
				boostReduce = moveSpeed - 261688 - (moveSpeed - 261688 >> 1);
			else
				boostReduce = 0;
		}
		if(moveSpeed - boostReduce > 0)
			moveSpeed -= boostReduce;
		// Slide = 1100 scaled by speed/91022 and curve/91, times dt/4096 and 4, cut for the player
		// as |leanTarget| passes 13; 30% is applied. Example: speed 91022, curve 91, dt 4096 and
		// lean 0 give 4400, so posX moves 1320.
		if(drifting)
		{
			int curveFactor = (Game.curve[trackIndex] << 12) / 91;
			int drift = (((1100 * ((moveSpeed << 12) / 91022) >> 12) * curveFactor >> 12) * dt >> 12) * 4;
			if(kind == 0)
			{
				int leanExcess;
				if((leanExcess = Math.abs( Game.leanTarget ) - 13) < 0)
					leanExcess = 0;
				drift = drift * (110 - leanExcess) / 110;
			}
			slideOffset = drift * 30 / 100;
			posX += slideOffset;
		}
		// A crashed car at an open side is held 150 inside that limit; in the air it moves at half
		// rate unless launched.
		if(height == 0)
		{
			int halfWidth = shapeData[8] + 42;
			int left = posX - halfWidth;
			int right = posX + halfWidth;
			int edge = Game.edgeFlags[trackIndex] & 3;
			boolean leftOpen = edge == 3 || edge == 1;
			boolean rightOpen = edge == 3 || edge == 2;
			if ( crashed && leftOpen && turnRate <= 0 && left < leftLimit() + 150 ) {
				turnRate = 0;
				posX = leftLimit() + halfWidth + 150;
			} else if ( crashed && rightOpen && turnRate >= 0 && right > rightLimit() - 150 ) {
				turnRate = 0;
				posX = rightLimit() - halfWidth - 150;
			} else {
				posX += turnRate * dt >> 12;
			}
		}
		else if(!launched)
		{
			posX += (turnRate >> 1) * dt >> 12;
		}
		// The lean angle is half of leanTarget, or a seventh with strong momentum. The entry at
		// 512 − angle, a quarter of the 2048-entry table away, gives the sideways part.
		int leanAngle = Game.leanTarget / 2;
		int startSlope;
		if(kind == 0)
		{
			if(Math.abs(Game.leanMomentum) > Game.leanThreshold) {
				leanAngle = Game.leanTarget/7;
			} else if( Game.leanRecover != 0 ) {
				if(Game.leanRecover > 0) Game.leanRecover--;
				else if(Game.leanRecover < 0) Game.leanRecover++;
			}

			// Example: speed 409600 and dt 400 give 40000, so stepDist is 500, about two segments.
			stepDist = (moveSpeed * dt >> 12)/80;
			int leanFactor;
			// leanFactor is 8 − |leanMomentum| kept within 5..8; it scales the sideways part in
			// eighths before the ×4.
			if((leanFactor = 8-Math.abs(Game.leanMomentum)) > 8) leanFactor = 8;
			else if(leanFactor < 5) leanFactor = 5;
			// The player's step is split by the lean angle through the cosine table: part moves
			// sideways, the rest forward.
			int sideStep = (Util.cosine[512-leanAngle&0x7ff]*stepDist >> 12)*leanFactor/8;
			posX += sideStep*4;
			startSlope = Game.slope[trackIndex];
			int forwardStep = Util.cosine[leanAngle&0x7ff]*stepDist >> 12;
			// On a climb above 10 the forward step is held to one segment.
			if(startSlope > 10 && forwardStep > 256)
				forwardStep = 256;
			moveAlong(forwardStep);
			sideGap = Game.slope[trackIndex];
		}
		else
		{
			stepDist = (moveSpeed * dt >> 12)/80;
			startSlope = Game.slope[trackIndex];
			moveAlong(stepDist);
			sideGap = Game.slope[trackIndex];
		}

		// block counts segments from sectionStart[0], wrapped; the fall code below needs 0..18.
		int block;
		if((block = trackIndex - Game.sectionStart[0]) < 0)
			block += Game.trackLength;
		// A player crashed in state 12 stops on a segment with bit 0x20, and becomes a plain crash
		// once off the matching segment kinds; state 11 does the same off kind 384.
		if (kind == 0 && crashed ) {
			if(stateId == 12) {
				if((Game.segmentFlags[trackIndex] & 0x20) != 0) {
					forwardSpeed = 0;
					targetSpeed = 0;
					throttle = 0;
					Game.startEffect( 1638, 1, 0, 2 );
				} else if((Game.segmentFlags[trackIndex] & 0x1c0) != 448 && (Game.segmentFlags[trackIndex] & 0x1c0) != 128 && (Game.segmentFlags[trackIndex] & 0x1c0) != 256) {
					setState( 0 );
				}
			} else if (stateId == 11 && (Game.segmentFlags[trackIndex] & 0x1c0) != 384) {
				setState( 0 );
			}
		}

		// A slope of exactly 10 leaves rampCount as it is. A move that wraps the lap has
		// trackIndex below prevTrackIndex and counts nothing.
		touchedDown = false;
		for(int seg = prevTrackIndex; seg < trackIndex; seg++)
		{
			if(Game.slope[seg] > 10 && height <= 50)
				rampCount++;
			else if(Game.slope[seg] < 10)
				rampCount = 0;
		}

		// rise is the drop in slope over the step, so it marks a crest. After two or more ramp
		// segments, a rise over 45 on a climb sends the car up; slope 170 into a different slope
		// is the special ramp.
		if(height >= 0 && height < 50 && !crashed)
		{
			climbTarget = -204800;
			int rise = startSlope - sideGap;
			if(rampCount > 1 && rise > 45 && startSlope > 0)
			{
				if (kind == 0 && boosted && startSlope == 170 && sideGap != 170) {
					int launchSpeed;
					// Strength maps speedMin..speedMax onto 32..95. Example: range 100000–300000
					// at speed 200000 gives 47. climbTarget drops by 286720, less a speed term.
					int strength = Math.min(95, Math.max(32, ((launchSpeed = Math.min(forwardSpeed, speedMax)) - speedMin) * 95 / (speedMax - speedMin)));
					climbSpeed = Util.cosine[512 - startSlope & 0x7ff] * (launchSpeed * strength >> 5) >> 12;
					climbTarget += -286720 + ((launchSpeed >> 12) * (launchSpeed >> 12) << 12) / 1000;
					launched = true;
					Game.onRampJump();
				} else if (kind == 0 && forwardSpeed > this.gearTargets[2] && startSlope == 170 && sideGap != 170) {
					int launchSpeed;
					int strength = Math.min(95, Math.max(32, ((launchSpeed = Math.min(forwardSpeed, speedMax)) - speedMin) * 95 / (speedMax - speedMin)));
					climbSpeed = Util.cosine[512 - startSlope & 0x7ff] * (launchSpeed * strength >> 5) >> 12;
					climbTarget += -245760 + ((launchSpeed >> 12) * (launchSpeed >> 12) << 12) / 1000;
				} else if (kind == 1 && startSlope == 170 && sideGap != 170) {
					int launchSpeed;
					int strength = Math.min(95, Math.max(32, ((launchSpeed = speedMax) - speedMin) * 95 / (speedMax - speedMin)));
					climbSpeed = Util.cosine[512 - startSlope & 0x7ff] * (launchSpeed * strength >> 5) >> 12;
					climbTarget += -286720 + ((launchSpeed >> 12) * (launchSpeed >> 12) << 12) / 1000;
					launched = true;
				} else {
					// Other crests send the car up along the slope at its speed, with rivals
					// capped at maxSpeed.
					int launchSpeed = forwardSpeed;
					if(kind == 1 && launchSpeed > maxSpeed)
						launchSpeed = maxSpeed;
					climbSpeed = Util.cosine[512 - startSlope & 0x7ff] * launchSpeed >> 12;
					skidBlocked = false;
				}
			}
			else if(rise > 11)
			{
				// Smaller crests give a hop at 10/32 of speed; contact state 14 on the ground
				// gives one at 20/32.
				climbSpeed = Util.cosine[512 - startSlope & 0x7ff] * (forwardSpeed * 10 >> 5) >> 12;
				skidBlocked = false;
			}
			else if ( inCollision && stateId == 14 )
			{
				climbSpeed = Util.cosine[427] * (forwardSpeed * 20 >> 5) >> 12;
			}
			// The first hop step sets height from climbSpeed, the way stepDist comes from speed.
			if(climbSpeed > 0)
			{
				height = (climbSpeed * dt >> 12) / 80;
				peakHeight = height;
			}
		}
		else if ( height >= 0 && height < 50 && crashed && shapeHit ) {
			// A crashed car that hit a shape bounces up at full speed.
			climbSpeed = Util.cosine[427] * (forwardSpeed * 32 >> 5) >> 12;
			if(climbSpeed > 0)
			{
				height = (climbSpeed * dt >> 12) / 80;
				peakHeight = height;
			}
		}

		// A crashed car past a shoulder with a negative drop, or on kinds 384, 448, 320 or 128
		// (which use the left drop), sinks at -22755 while above the lowered ground; the camera
		// follows.
		boolean falling = false;
		if( crashed && block >= 0 && block < 19 ) {
			int leftEdge = leftLimit()-Game.shoulderWidth;
			int rightEdge = rightLimit()+Game.shoulderWidth;
			int ground = Game.viewY[block];
			if(posX < leftEdge && Game.leftDrop[block] < 0 || (Game.segmentFlags[trackIndex]&0x1c0) == 384 || (Game.segmentFlags[trackIndex]&0x1c0) == 448
					|| (Game.segmentFlags[trackIndex]&0x1c0) == 320 || (Game.segmentFlags[trackIndex]&0x1c0) == 128) {
				ground += Game.leftDrop[block];
			} else if(posX > rightEdge && Game.rightDrop[block] < 0) {
				ground += Game.rightDrop[block];
			}
			if(ground != Game.viewY[block]) {
				falling = true;
				if(height > ground) {
					climbSpeed = -22755;
					height += (climbSpeed * dt >> 12) / 80;
					Game.cameraDrop = -height;
				}
			}
		}

		// climbSpeed eases toward climbTarget at rate 3000 when launched, else 4000. While rising,
		// the road's own rise is subtracted so height stays relative to the road.
		if(height != 0 && !falling)
		{
			int gravityRate = launched ? 3000 : 4000;
			climbSpeed += Math.min(Math.max(dt * gravityRate >> 12, 0), 0x1000) * (climbTarget - climbSpeed) >> 12;
			height += (climbSpeed * dt >> 12) / 80;
			if(climbSpeed > 0) {
				if(startSlope != sideGap) {
					height -= Util.cosine[512 - startSlope & 0x7ff] * (stepDist - trackOffset) >> 12;
					height -= Util.cosine[512 - sideGap & 0x7ff] * trackOffset >> 12;
				} else {
					height -= Util.cosine[512 - sideGap & 0x7ff] * stepDist >> 12;
				}
			}
			if(height > peakHeight)
				peakHeight = height;
			// On landing, a trick in progress crashes by segment kind. A fall faster than -4915200
			// bounces back at a tenth when crashed and moving or on a flat end slope; otherwise
			// the car settles at 0.
			if(height <= 0)
			{
				if(!crashed && launched && trickIndex != -1)
				{
					if((Game.segmentFlags[trackIndex] & 0x1c0) == 384)
						setState(11);
					else if((Game.segmentFlags[trackIndex] & 0x1c0) != 128 && (Game.segmentFlags[trackIndex] & 0x1c0) != 448 && (Game.segmentFlags[trackIndex] & 0x1c0) != 256)
						setState(0);
					else
						setState(12);
				}
				// bounceTimer covers animation 33's frames plus one and drops by one per step.
				if(!touchedDown)
					bounceTimer = animSet.frameCount( 33 ) + 1;
				touchedDown = true;
				launched = false;
				trickIndex = -1;
				if(crashed && forwardSpeed > 0 && climbSpeed < -4915200)
					climbSpeed = -climbSpeed / 10;
				else if(climbSpeed < -4915200 && sideGap == 0)
					climbSpeed = -(climbSpeed / 10);
				else
				{
					climbSpeed = 0;
					height = 0;
				}
			}
		}
		updateEdges();
		if(bounceTimer > 0)
			bounceTimer--;
		// One less per step, so a drift of 8 ends after eight steps.
		if(lateralDrift != 0)
			lateralDrift += lateralDrift > 0 ? -1 : 1;
		// A running recoverTimer holds gripTimer at 0.
		if(recoverTimer > 0)
		{
			recoverTimer -= dt;
			gripTimer = 0;
		}
		// onTrack is false on segment kinds 128 and 448.
		if((Game.segmentFlags[trackIndex] & 0x1c0) != 128 && (Game.segmentFlags[trackIndex] & 0x1c0) != 448)
			onTrack = true;
		else
			onTrack = false;
		if(lateralDrift == 0 && sideCount <= 0)
			sideAnim = 0;
	}

	/**
	 * Closed lanes (edgeFlags bits 2–3 here, bits 4–5 on the right) move the edge in by laneWidth
	 * each. Example: roadHalfWidth 600 and laneWidth 200 with one lane closed give -400.
	 */
	private int leftLimit()
	{
		int closedLanes = Game.edgeFlags[trackIndex] >> 2 & 3;
		return -Game.roadHalfWidth + closedLanes * Game.laneWidth;
	}

	private int rightLimit()
	{
		int closedLanes = Game.edgeFlags[trackIndex] >> 4 & 3;
		return Game.roadHalfWidth - closedLanes * Game.laneWidth;
	}

	/**
	 * Uses the same steer-widened box as the collision code; when past both limits, the right
	 * side's values win.
	 */
	private void updateEdges()
	{
		edgeState = 0;
		int left = posX - shapeData[8] - 6 * Math.abs(steerAngle);
		int right = posX + shapeData[8] + 6 * Math.abs(steerAngle);
		int leftEdge = leftLimit();
		if(left < leftEdge) {
			edgeSide = 1;
			if(right < leftEdge) {
				edgeState = 2;
			} else {
				edgeState = 1;
			}
		}
		int rightEdge = rightLimit();
		if(right > rightEdge) {
			edgeSide = 2;
			if(left > rightEdge) {
				edgeState = 2;
				return;
			}
			edgeState = 1;
		}
	}

	/**
	 * While crashed, the timer runs down (twice as fast in mode 1) and speeds fade until a rival
	 * recovers or the player's crash screen opens. Outside a crash, short states expire.
	 */
	final void tickState(int timeStep) throws Exception
	{
		if(!active)
			return;

		if(crashed)
		{
			if(stateTimer > timeStep)
			{
				stateTimer -= timeStep;
				if(Game.gameMode == 1)
				{
					stateTimer -= timeStep;
				}
			}
			else
			{
				stateTimer = 0;
			}
			if(kind == 0)
			{
				// clearRoad is false if any of the next 30 segments is of kind 320, 448, 384 or
				// 128.
				if(checkSpin)
				{
					checkSpin = false;
					clearRoad = true;
					for(int i = 0; i < 30; i++)
					{
						int seg;
						if((seg = trackIndex + i) >= Game.trackLength)
						{
							seg -= Game.trackLength;
						}
						if((Game.segmentFlags[seg] & 0x1c0) == 320 || (Game.segmentFlags[seg] & 0x1c0) == 448 || (Game.segmentFlags[seg] & 0x1c0) == 384
								|| (Game.segmentFlags[seg] & 0x1c0) == 128)
						{
							clearRoad = false;
						}
					}
				}
				// On a clear road the replay position moves on from the crash with its own speed,
				// easing to 0 by 6/5·dt/4096 (held after the last lap); otherwise it tracks the
				// car.
				if(clearRoad)
				{
					if(replaySpeed < 0)
					{
						replaySpeed = forwardSpeed;
						replayTrackIndex = trackIndex;
						replayOffset = trackOffset;
						replayLap = lap;
					}
					if(replayLap > Game.totalLaps)
					{
						replaySpeed = forwardSpeed;
					}
					else
					{
						replaySpeed += Math.min(Math.max(timeStep * 6 / 5, 0), 4096) * (0 - replaySpeed) >> 12;
					}
					replayOffset += (replaySpeed * timeStep >> 12) / 80;
					while(replayOffset >= 256)
					{
						replayOffset -= 256;
						replayTrackIndex++;
						if(replayTrackIndex == Game.trackLength)
						{
							replayTrackIndex = 0;
							replayLap++;
						}
					}
				}
				else
				{
					replaySpeed = forwardSpeed;
					replayTrackIndex = trackIndex;
					replayOffset = trackOffset;
					replayLap = lap;
				}
				// Speed and turn rate each lose 1.5·dt/4096 of themselves per step.
				forwardSpeed += Math.min(Math.max(timeStep * 3 >> 1, 0), 4096) * (0 - forwardSpeed) >> 12;
				turnRate += Math.min(Math.max(timeStep * 3 >> 1, 0), 4096) * (0 - turnRate) >> 12;
				// The crash screen opens when the player is nearly stopped (below 11377, turn
				// under 50), on the ground, with the timer done, outside a finished race or
				// replay. replaySpeed -1 makes the next crash seed the replay again.
				if(forwardSpeed < 11377 && Math.abs(turnRate) < 50 && height <= 0 && stateTimer == 0 && !Game.raceEnded && !Game.replaying)
				{
					Game.crashDelay = 819;
					height = 0;
					replaySpeed = -1;
					Game.setScreen( Game.SCREEN_CRASH, Game.SCREEN_RACE );
					return;
				}
			}
			else
			{
				if(forwardSpeed <= 0)
				{
					forwardSpeed = 0;
					turnRate = 0;
				}
				// Rivals fade speed at half that rate and snap to 0 below 11377.
				if(kind == 1)
				{
					forwardSpeed += Math.min(Math.max(timeStep >> 1, 0), 4096) * (0 - forwardSpeed) >> 12;
					if(forwardSpeed < 11377)
						forwardSpeed = 0;
					turnRate += Math.min(Math.max(timeStep * 3 >> 1, 0), 4096) * (0 - turnRate) >> 12;
				}
				// A rival recovers when stopped with its timer done. In mode 2, state 10 removes
				// it instead, also as soon as the race ends, taking it out of the active count and
				// the player's rank.
				if(forwardSpeed == 0 && stateTimer == 0 || Game.raceEnded && Game.gameMode == 2 && stateId == 10)
				{
					height = 0;
					if(Game.gameMode == 2 && stateId == 10)
					{
						active = false;
						if(counted)
						{
							counted = false;
							Game.activeRivals--;
						}
						if(!wasBehind)
						{
							wasBehind = true;
							Game.playerRank--;
						}
					}
					inCollision = false;
					crashed = false;
					return;
				}
			}
		}
		else if(stateTimer > 0)
		{
			// When the timer passes 0, inCollision clears and rivals straighten.
			stateTimer -= timeStep;
			if(stateTimer <= 0)
			{
				inCollision = false;
				if(kind != 0)
				{
					steerAngle = 0;
				}
			}
		}
	}

	/**
	 * A new id restarts at frame 0. The same id advances one tick per call, stepping a frame when
	 * animTick reaches that frame's duration, so a duration of 3 steps every third call. On the
	 * last frame a looping animation restarts; a one-shot sets animDone and holds.
	 */
	final void setAnim(int anim, boolean loop) {

		if ( anim != animId ) {
			animId = anim;
			animDone = false;
			animTick = 0;
			animFrameIdx = 0;
			animFrames = animSet.frameDuration( animId, animFrameIdx );
			animCount = animSet.frameCount( animId );
			return;
		}
		if ( animFrameIdx < animCount - 1 ) {
			animTick++;
			if ( animTick >= animFrames ) {
				animFrameIdx++;
				animTick = 0;
				animFrames = animSet.frameDuration( animId, animFrameIdx );
				return;
			}
		} else {
			if ( loop ) {
				animFrameIdx = 0;
				animTick = 0;
				animFrames = animSet.frameDuration( animId, animFrameIdx );
				return;
			}
			animDone = true;
		}
	}

	/**
	 * Restarts even when anim is already playing.
	 */
	final void resetAnim(int anim) {

		animId = anim;
		animDone = false;
		animTick = 0;
		animFrameIdx = 0;
		animFrames = animSet.frameDuration( animId, animFrameIdx );
		animCount = animSet.frameCount( animId );
	}

	/**
	 * Sets the palette on the player sprite entry, then draws the current frame from animSet.
	 */
	private void drawAt(int x, int y, int palette, int flags)
	{
		Game.sprites[ Game.playerSpriteIndex ].palette = palette;
		animSet.draw( Game.graphics, animId, animFrameIdx, x, y, flags );
	}
}
