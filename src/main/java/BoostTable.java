/** Engine heat levels for the boost, in percent of the overheat charge (49152). */
final class BoostTable
{
	// [0] boost frames start to count, [2] the boost runs at its hot level.
	static final int[] levels = { 20, 45, 70 };
}
