import java.util.Random;

/** Shared maths: the cosine table and random numbers. */
final class Util
{
	// 2048 steps to a full turn, 4096 = 1.0: cosine[a] is the forward part of angle a and
	// cosine[512 - a] the sideways part.
	static final int[] cosine = new int[2048];
	static final Random rng = new Random();

	static
	{
		// Entry i is 4096 times cos(2πi/2048), rounded: cosine[0] is 4096, cosine[512] is 0 and
		// cosine[1024] is -4096.
		for(int i = 0; i < 2048; i++)
			cosine[i] = (int)Math.round(4096 * Math.cos(2 * Math.PI * i / 2048));
	}

	/** Uniform in [min, max); min when the range is empty. */
	static int random(int min, int max)
	{
		if(max <= min)
			return min;
		return min + rng.nextInt(max - min);
	}
}
