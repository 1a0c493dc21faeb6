/*
 * Holds three fixed arrays of integer resource identifiers as public constants. Callers index into
 * them directly, and some values appear in more than one array.
 */
package bos.consoar.imagestitch.support;

public final class ResourceIds {

    public static final int primaryResourceIds[] = {2131492964, 2131492959, 2131492962, 2131492929,
            2131492947, 2131492902, 2131492949, 2131492925, 2131492968,
            2131492941, 2131492951, 2131492953, 2131492975, 2131492897,
            2131492957, 2131492927};

    public static final int secondaryResourceIds[] = {2131492899, 2131492972, 2131492964, 2131492957,
            2131492962, 2131492947, 2131492902, 2131492941};
    public static final int tertiaryResourceIds[] = {2131492899, 2131492972, 2131492965, 2131492961,
            2131492963, 2131492930, 2131492948, 2131492903, 2131492950,
            2131492926, 2131492969, 2131492942, 2131492952, 2131492954, 2131492976,
            2131492898, 2131492958, 2131492928};
}
