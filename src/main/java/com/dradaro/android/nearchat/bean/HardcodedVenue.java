/*
 * Supplies three fixed venues, each built on its first request and then returned as the same
 * instance every time, so changes made to a returned object are seen by later callers. isHardcoded
 * tells whether an id belongs to one of them.
 */
package com.dradaro.android.nearchat.bean;

public class HardcodedVenue {
    private static FoursquareVenue dradaroHQ = null;
    public static String DRADARO_HQ_ID = "DRADARO";
    private static FoursquareVenue allTheWorld = null;
    public static String ALLTHEWORLD_ID = "ALLWORLD";
    private static FoursquareVenue test = null;
    public static String TEST_ID = "TEST";

    public static FoursquareVenue getDradaroHQ() {
        if (dradaroHQ == null) {
            dradaroHQ = new FoursquareVenue();
            dradaroHQ.id = DRADARO_HQ_ID;
            dradaroHQ.name = "Example HQ";
            dradaroHQ.address = "Example Street 1, Example City";
        }
        return dradaroHQ;
    }
    public static FoursquareVenue getAllTheWorld() {
        if (allTheWorld == null) {
            allTheWorld = new FoursquareVenue();
            allTheWorld.id = ALLTHEWORLD_ID;
            allTheWorld.name = "All the world";
        }
        return allTheWorld;
    }
    public static FoursquareVenue getTestVenue() {
        if (test == null) {
            test = new FoursquareVenue();
            test.id = TEST_ID;
            test.name = "Test venue";
            // Only the test and HQ venues get an address; the all-the-world venue keeps a null
            // address.
            test.address = "This venue only appears when the app is in debug mode";
        }
        return test;
    }

    /**
     * The id must be non-null, since equals is called on it. The method is true for exactly the
     * three ids above.
     */
    public static boolean isHardcoded(String id) {
        return id.equals(DRADARO_HQ_ID) || id.equals(ALLTHEWORLD_ID) || id.equals(TEST_ID);
    }
}
