package com.syviza.musicfree;

/**
 * What the free version leaves out and the full version adds, as the upgrade prompts say.
 */
public class Why extends About {

    @Override
    protected String infoText() {
        return "Why upgrade?\n\n"
                + "The free version of this app shows ads and leaves out:\n"
                + "  - taking photos of your music\n"
                + "  - selecting a new theme\n"
                + "  - CSV export and CSV import\n"
                + "  - categories\n\n"
                + "The full version has all of these features, and no ads.\n\n"
                + "If you buy the full version, you don't need to re-enter your music data. Just backup your "
                + "music data from the free version under Tools and restore them in the paid version.";
    }
}
