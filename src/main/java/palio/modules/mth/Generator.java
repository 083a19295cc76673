package palio.modules.mth;

/**
 * Base of the random-number generators (RandomQuantis, RandomQuantis2). A generator names itself,
 * fills byte arrays with random bytes and yields doubles in [0, 1) through {@link #nextDouble()}.
 */
public abstract class Generator {

    /**
     * Returns the generator's name.
     */
    public abstract String getName();

    /**
     * Fills the whole array with random bytes.
     */
    public abstract void nextBytes(byte[] bytes);

    /**
     * Returns the next random value, uniformly distributed in [0, 1).
     */
    protected abstract double next();

    /**
     * Public access to {@link #next()}.
     */
    public double nextDouble() {
        return next();
    }
}
