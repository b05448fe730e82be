/** Steering and rival tuning figures. */
final class Tuning
{
	// Lean gaps (leanTarget - lean) past which steerAngle rises one step; steerAngle runs -8..8.
	static final int[] leanSteps = { 4, 10, 18, 26, 36, 46, 56, 66 };
	// How long, in milliseconds, a lone rival waits between side-steps, by difficulty.
	static final int[] dodgeTimes = { 1500, 1000, 600 };
}
