/**
 * Holds an int array; tests show its first element choosing getString's text variant.
 */
public final class f
{
  int[] a;
}
