package palio;

/**
 * Shared boxed constants, so frequently used Long values are not boxed again at every use.
 * Classes implement it to use the names unqualified.
 */
public interface Constants {
    Long LONG_ZERO = Long.valueOf(0L);
    Long LONG_ONE = Long.valueOf(1L);
    Long LONG_TWO = Long.valueOf(2L);
    Long LONG_THREE = Long.valueOf(3L);
}
