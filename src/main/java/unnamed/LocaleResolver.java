package unnamed;

public final class LocaleResolver {
    /**
     * Returns the chosen locale index, or -1 to show the language menu, or -1-i to show the menu
     * with i preselected; an index other than -1 is returned unchanged.
     */
    public final int resolveLocale(AppMidlet midlet, String[] locales, int index, boolean autoResolve) {
        if (locales.length == 1) {
            // Only one to work with anyway.
            return 0;
        }

        String forcedLang = midlet.getAppProperty("Force-Locale");

        if (index == -1) {
            // No language has been specified, so go detect one.
            // By default, use the microedition.locale setting.
            int mode = 2;

            if (forcedLang != null) {
                // Parse it by the setting mode.
                forcedLang = forcedLang.toLowerCase().trim();
                if (forcedLang.length() < 2) {
                    // Too short.
                    mode = 2;
                } else if (forcedLang.equals("menu")) {
                    mode = 1;
                } else if (forcedLang.startsWith("auto-")) {
                    mode = 3;
                    forcedLang = forcedLang.substring("auto-".length());
                } else {
                    mode = 4;
                }
            }

            // Clean up the locale list.
            // Shorten entries to their root (such as fr-CA -> fr) when no other entry shares that root.

            final int languageCount = locales.length;

            String rootLang;
            boolean isUnique;
            int preSelectLanguage = -1;

            // The array is changed in place, so the caller sees the shortened codes.
            for (int i = 0; i < languageCount; i++) {
                // Get the root language code.
                if (locales[i].length() > 2) {
                    rootLang = locales[i].substring(0, 2);

                    // See if there are any more entries with the same root.
                    isUnique = true;

                    for (int j = 0; j < languageCount; j++) {
                        // Skip the current entry.
                        if (i == j) {
                            continue;
                        }

                        if (locales[j].startsWith(rootLang)) {
                            // Not unique.
                            isUnique = false;
                            break;
                        }
                    }

                    if (isUnique) {
                        // Replace to the simpler code instead.
                        locales[i] = rootLang;
                    }
                }
            }

            if (mode == 2 || mode == 3 || mode == 1) {
                preSelectLanguage = matchSystemLocale(locales);

                // We actually want to force the menu instead.
                if (mode == 1 && preSelectLanguage > -1) {
                    // Encodes the match as a negative value so the menu still opens with the match
                    // preselected, e.g. 2 becomes -3.
                    preSelectLanguage = -1 - preSelectLanguage;
                }
            }

            // Now, try the option to forcefully select a particular language based on the property.
            // This also behaves as a fallback if the system locale did not match in auto mode.
            if ((mode == 4 || (mode == 3 && preSelectLanguage == -1)) && forcedLang != null) {
                for (int i = 0; i < languageCount; i++) {
                    // A prefix match, so "fr-ca" selects the first entry that is "fr" or "fr-ca",
                    // in list order.
                    if (forcedLang.startsWith(locales[i])) {
                        preSelectLanguage = i;
                        break;
                    }
                }
            }

            // Now, fail-fail-safe and just auto-detect the language by using the current microedition.locale value.
            if (mode == 4 && preSelectLanguage == -1) {
                preSelectLanguage = matchSystemLocale(locales);
            }

            // At this point, the pre-selected language is what we are going to default to.
            // If the language is still invalid, then the language menu is necessary.
            index = preSelectLanguage;
        }

        return index;
    }

    // Selects the appropriate language based on the microedition.locale property.
    // If a match cannot be found for a locale that may be more specialized, this returns -1.
    private static int matchSystemLocale(String[] locales) {
        int defaultLang = -1;

        String testProp;

        if ((testProp = System.getProperty("microedition.locale")) != null) {

            String systemLang = testProp;
            systemLang = systemLang.toLowerCase().trim();

            final int len = systemLang.length();
            if (len < 2) {
                defaultLang = -1;
            } else {
                final int languageCount = locales.length;

                for (int i = 0; i < languageCount; i++) {
                    // When the system locale is only a prefix of a more specific entry, e.g. "en"
                    // against "en-gb", the method returns -1 so the user must choose.
                    if (locales[i].length() > len) {
                        // If any entry of this langauge list is more specific, then indicate no pre-selected entry.
                        if (locales[i].toLowerCase().startsWith(systemLang)) {
                            defaultLang = -1;
                            break;
                        }
                    }

                    // Entries are not lowercased here, so mixed-case entries match only through
                    // the specificity check above.
                    if (systemLang.startsWith(locales[i])) {
                        defaultLang = i;
                        break;
                    }
                }
            }
        }

        return defaultLang;
    }
}
