package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// This layer defines code for handling a menu with offers shown to the player.
// In this context, an offer is basically any piece of content that is purchasable (a product).
// A product ref. id is contained in the data, and can be cross-referenced with the attached language resources.
// However, the information used as the product id has to be the literal text used inside MG_PRODUCTS (split by commas).
public final class ProductScreen implements Layer {
    // Modes for this offer screen.
    private static final int mode_none = 0, mode_static = 1, mode_online = 2, mode_onlineStatic = 3;

    private int mode = mode_none;

    /**
     * Row indices into table 718, one per distinct product that was found; the order follows
     * MG_PRODUCTS.
     */
    private int[] productIds;
    private int[] iconOffset;
    private String[] buyUris;
    private String[] catUris;
    /**
     * Index into productIds; it wraps in moveSelection, so it stays within 0..length-1.
     */
    private int selectedIndex;
    /**
     * Holds the selection while a popup menu is open; onEnter restores it and then resets it to 0.
     */
    private int savedIndex;

    private Vector lines, footerLines;

    private boolean urisEnabled;

    private boolean needsRedraw;

    public final void init() {
        // Without both MG_Impl and MG_PRODUCTS the screen stays in mode_none and none of the menu
        // nodes are hooked up.
        String impl = GameController.getAppProperty("MG_Impl"); // Get the current impl
        if (impl == null) {
            return;
        }

        impl = impl.toLowerCase();

        String productsStr = GameController.getAppProperty("MG_PRODUCTS");
        if (productsStr == null) {
            return;
        }

        // Tokenize the str first.
        Vector productVec = new Vector();

        {
            // Splits on commas, trims each token and drops duplicates, so "a, b,a" yields [a, b];
            // an empty token stays as "".
            String curr = productsStr;
            boolean repeat;

            do {
                repeat = false;
                String prod;

                if (curr.indexOf(',') != -1) {
                    // Get the token before the comma.
                    prod = curr.substring(0, curr.indexOf(','));
                    if (prod != null) {
                        prod = prod.trim();
                        if (!productVec.contains(prod)) {
                            productVec.addElement(prod);
                        }
                    }
                    // Get the token after the comma.
                    curr = curr.substring(curr.indexOf(',') + 1);
                    repeat = true;
                } else {
                    // Last item.

                    prod = curr.trim();

                    if (!productVec.contains(prod)) {
                        productVec.addElement(prod);
                    }
                }
            } while (repeat);
        }

        // Now, look for packed strings.
        int cnt;
        // The first pass only counts the valid ids so the array can be sized exactly; the second
        // pass fills it.
        if ((cnt = collectProductIds(productVec, null)) > 0) {
            final int[] refIds = productIds = new int[cnt];
            collectProductIds(productVec, refIds);
        }

        // If no product exists, then just don't bother.
        if (productIds == null || productIds.length == 0) {
            return;
        }

        // Determine mode for the screen.
        if ("static".equals(impl)) {
            mode = mode_static;
        } else if ("wap".equals(impl)) {
            mode = mode_online;
        } else if ("wapstatic".equals(impl)) {
            mode = mode_onlineStatic;
        } else {
            // No valid mode, don't do anything.
            return;
        }

        // Static mode never reads URIs, so buyUris and catUris stay null; commandState and
        // handleCommand check mode before indexing them.
        if (mode != mode_static) {
            loadUris();
        }

        urisEnabled = true;

        // Hook up the right info.
        GameController.insertNode(0, GameController.findNodeIndex(0, 26), 280, 6, 2, 0);
        GameController.setChildType(2, 0, 49);
        GameController.setChildFlag(2, 0, 21);
        GameController.setChildValue(2, 0, selectedIndex);

        GameController.setChildType(2, 1, 50);
        GameController.setChildFlag(2, 1, 23);
        GameController.setChildValue(2, 1, selectedIndex);

        GameController.appendNode(20, 280, 3, 255, 0);
        GameController.appendNode(20, 290, 3, 255, 0);

        lines = new Vector();
        if (urisEnabled) {
            footerLines = new Vector();
        }
        iconOffset = new int[2];
    }

    public final boolean isFinished() {
        return false;
    }

    /**
     * Looks up the properties MG_BUYURI_<name> and MG_CATURI_<name>, where the name is unpacked
     * from column 0 of table 718; missing properties stay null.
     */
    private void loadUris() {
        final int cnt = productIds.length;
        buyUris = new String[cnt];
        catUris = new String[cnt];

        for (int i = 0; i < cnt; i++) {
            // Unpack the product id string from the string table.
            int currId = productIds[i];

            final String productStr = ResourceLoader.unpackString(ResourceLoader.getTableValue(718, currId, 0));
            String propStr = "MG_BUYURI_" + productStr;

            buyUris[i] = GameController.getAppProperty(propStr);

            propStr = "MG_CATURI_" + productStr;

            catUris[i] = GameController.getAppProperty(propStr);
        }
    }

    // Determines how many of the given product ids were valid and existed.
    // Optionally accepts a buffer to store the indices into.
    private static int collectProductIds(Vector products, int[] targetBuffer) {
        // First determine how many items are actually used.
        // Iterate through each item to check if the id was valid first.
        int filteredCount = 0;

        final int len = products.size();
        for (int i = 0; i < len; i++) {
            final String id = (String) products.elementAt(i);
            final int refRow = ResourceLoader.findRowByValue(718, 0, ResourceLoader.packString(id));

            // Only consider valid references into the string table.
            if (refRow >= 0) {
                if (targetBuffer != null) {
                    targetBuffer[filteredCount] = refRow;
                }
                filteredCount++;
            }
        }

        return filteredCount;
    }

    public final int paintMenu(Graphics g, int menuId, int yOffset, int flags) {
        // We want custom rendering for the menu.
        // This layer is responsible for it owned the menu associated with the offer.
        if (menuId == 2) {
            final int rowHeight = GameController.getItemHeight(5, menuId);

            // Calculate the total y required by the text.
            final int textHeight = lines.size() * rowHeight;

            int extraHeight = 0;

            int promptHeight = GameController.getNodeRowHeight(menuId);
            int count = GameController.countEnabledNodes(menuId);

            // Calculate the y required for prompts.
            if (count > 0) {
                // Height reserved for the enabled prompts plus two extra rows, plus 1 pixel.
                extraHeight = promptHeight * (count + 2);
                extraHeight++;
            }

            // Adjust y offset of the popup.
            GameController.setPanelOffset(GameLoop.getHudTop() - GameController.getTitleHeight() - extraHeight + 2);

            // The rendering limit for product images.
            final int rBottom = GameLoop.getHudTop() - extraHeight;
            final int rTop = GameController.getTitleHeight() + 3 + 1;

            // The shift binds more loosely than the subtraction, so this is (screenWidth - flags)
            // / 2.
            final int centerPanelX = GameLoop.getScreenWidth() - flags >> 1;

            // Get the img of the current item and try to center it.
            final int refId = getProductId(productIds[selectedIndex]);

            // Determine the best position the img should be at so the panel looks okay on all devices.
            final int height = ResourceLoader.getHeight(refId);
            // Vertically centres the image, the wrapped text and one spare row between rTop and
            // rBottom, and never goes above rTop.
            final int y = rTop + Math.max(0, (rBottom - rTop - textHeight - height - rowHeight) / 2);

            // Determine x position so it is centered.
            final int x = centerPanelX - (ResourceLoader.getWidth(refId) >> 1);

            // Draw the product img.
            GameLoop.drawSpriteWithAnchor(g, refId, x, y, Graphics.TOP | Graphics.LEFT);

            int currPos;
            // Determine if we have offset info.
            if ((currPos = getIconPos(productIds[selectedIndex], iconOffset)) >= 0) {
                // Draw the overlay icon.
                GameLoop.drawSpriteWithAnchor(g, currPos, x + iconOffset[0], y + iconOffset[1], Graphics.TOP | Graphics.LEFT);
            }

            // The text starts below the img.
            currPos = y + height;

            final int centerY = y + (height >> 1);

            final int lineCnt = lines.size();

            // Draw the text.
            for (int i = 0; i < lineCnt; i++) {
                GameController.drawText(g, 5, (String) lines.elementAt(i), centerPanelX, currPos, Graphics.TOP | Graphics.HCENTER, 0);
                currPos += rowHeight;
            }

            // Pointers
            // Draw offscreen pointers if we have enough items to warrant it.
            if (productIds.length > 1) {
                // Horizontal distance of the pointers from the screen edges.
                int arrowX = 4;

                // Animated pointers.
                final int COS_REPS = GameLoop.getFrameCount() << 6;
                final int AMPLITUDE = 4;

                // Animation for pointers.
                final int animVal = GameLoop.sine(COS_REPS);
                // sine appears to be scaled by 1024, so the pointers swing up to about 4 pixels on
                // either side of 4.
                arrowX += (AMPLITUDE * animVal) >> 10;

                // the right side pointer is setup to be the inverse of the left.
                final int arrowX0 = arrowX;
                final int arrowX1 = GameLoop.getScreenWidth() - arrowX;

                currPos = centerY;

                arrowX = GameLoop.getSpriteWidth(12);

                // Left
                final int x0 = arrowX0 + arrowX;

                // Right
                final int x1 = arrowX1 - arrowX;

                // The last argument selects the mirrored image for the right pointer.
                GameLoop.drawImageScaled(g, 12, x0, currPos, 0); // Left
                GameLoop.drawImageScaled(g, 12, x1, currPos, 1); // Right
            }

            GameController.saveBuffer();
        }

        // We want a custom rendering for store URL selection menu.
        if (menuId == 3) {
            final int itemCnt = footerLines.size();
            final int rowHeight = GameController.getItemHeight(1, menuId);
            final int panelHeight = rowHeight * (itemCnt + 1);
            GameController.setPanelOffset(panelHeight);

            final int top = GameController.getTitleHeight();

            // Calculate optimal spot for the lines.
            int y = top + (GameController.getTextY() - 8 - top - panelHeight) / 2;
            for (int i = 0; i < itemCnt; i++) {
                GameController.drawText(g, 3, (String) footerLines.elementAt(i), GameLoop.getScreenWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER, 0);
                y += rowHeight;
            }
        }

        // Indicate no custom item rendering.
        return 0;
    }

    private static int getProductId(int refId) {
        // Get the reference id for the offer's img.
        return ResourceLoader.getTableValue(718, refId, 2);
    }

    // Given a product ref id and a buffer, this method will attempt to find an img overlay for the product's img.
    // Returns the id of the overlay img if it exists, otherwise -1.
    // The buffer will contain the pixel offset of the img on the product icon.
    private static int getIconPos(int product, int[] buffer) {
        // Fills buffer only when an overlay row exists for the current language; otherwise buffer
        // keeps its old contents.
        int rowRef;
        if ((rowRef = ResourceLoader.findEntry(719, 0, product, 1, ResourceLoader.languageIndex)) >= 0) {
            buffer[0] = ResourceLoader.getTableValue(719, rowRef, 3);
            buffer[1] = ResourceLoader.getTableValue(719, rowRef, 4);

            // Return the overlay img id.
            return ResourceLoader.getTableValue(719, rowRef, 2);
        }

        // Doesn't exist.
        return -1;
    }

    public final int commandState(int id, int pos) {
        switch (id) {
            // Returns 1 to enable and -1 to disable. Buying needs an online mode and a buy URI for
            // that product.
            case 21:
                if (mode >= mode_online && urisEnabled && buyUris[pos] != null) {
                    return 1;
                }
                return -1;
            case 23:
                // A catalog entry is disabled only in pure online mode when no URI is available;
                // static modes always show it.
                if (mode == mode_online && (!urisEnabled || catUris[pos] == null)) {
                    return -1;
                }
                return 1;
        }

        return 0;
    }

    public final boolean hasPaging(int menuId) {
        // If there's more than one offer, then let the user cycle through them.
        if (menuId == 2 && productIds.length > 1) {
            return true;
        } else {
            return false;
        }
    }

    public final void moveSelection(int menuId, int step) {
        if (menuId == 2) {
            GameController.showOverlay(152);

            // The old product's images are released before the index changes, so only the focused
            // product's images stay loaded.
            setProductFocus(selectedIndex, false);

            selectedIndex += step;

            int itemCnt = productIds.length;

            // If the index is not within the bounds, then perform roll through to the other direction.
            if (selectedIndex < 0) {
                selectedIndex += itemCnt;
            } else if (selectedIndex >= itemCnt) {
                selectedIndex -= itemCnt;
            }

            setProductFocus(selectedIndex, true);

            GameController.endOverlay();

            GameController.setIndex(0);
            GameController.refreshSelection();
            GameController.setMoveDir(step);
        }
    }

    private void setProductFocus(int currProd, boolean useFocus) {
        // Based on focus, load or unload the imgs.
        if (useFocus) {
            // Load in the img we want.
            ResourceLoader.preloadResource(getProductId(productIds[currProd]));

            // Check if we have extra img for this product.
            int currPos;
            if ((currPos = getIconPos(productIds[currProd], iconOffset)) >= 0) {
                ResourceLoader.preloadResource(currPos);
            }
        } else {
            ResourceLoader.unloadResource(getProductId(productIds[currProd]));

            // Check if we have extra img for this product.
            int currPos;
            if ((currPos = getIconPos(productIds[currProd], iconOffset)) >= 0) {
                ResourceLoader.unloadResource(currPos);
            }
        }
    }

    public final void onEnter(int toId, int fromId) {
        // Restores the saved selection only when coming back from another menu, not when menu 2 is
        // entered again.
        if (toId == 2 && fromId != 2) {
            // Restore selected index.
            selectedIndex = savedIndex;
            savedIndex = 0;
        }

        // Custom menu handling
        // Instead of preloading resources when we load this layer, we do it when the menu actually support it.
        if (toId == 2) {
            GameController.showOverlay(152);

            GameController.setChildValue(toId, 0, selectedIndex);
            GameController.setChildValue(toId, 1, selectedIndex);

            // Configure labels associated with nodes.
            final int id = productIds[selectedIndex];
            GameController.setNodeParam(toId, 1, ResourceLoader.getTableValue(718, id, 4));

            // Cache current limits to make drawing easier.
            final int textWidth = GameController.getViewWidth();

            // Wrap original text into the available y space.
            final int textRef = ResourceLoader.getTableValue(718, id, 3);

            // Reset spot for line data.
            lines.removeAllElements();

            // Text is rewrapped on every entry because the selected product may have changed.
            GameController.wrapText(lines, 5, ResourceLoader.getText(textRef), textWidth);

            // Preload img.
            setProductFocus(selectedIndex, true);

            if (needsRedraw) {
                needsRedraw = false;
            }

            GameController.endOverlay();
        } else if (fromId == 2) {
            setProductFocus(selectedIndex, false);
        }

        // This is the url selection screen.
        if (toId == 3) {
            footerLines.removeAllElements();
            GameController.wrapText(footerLines, 1, ResourceLoader.getText(291), GameController.getViewWidth());

            // Stop the sound that is playing.
            GameController.stopSounds();
            needsRedraw = true;
        }
    }

    public final int getCommandVisible(int menuId) {
        if (menuId == 2 && GameController.countEnabledNodes(menuId) == 0) {
            return 1;
        }

        return 0;
    }

    public final boolean handleCommand(int id, int itemInfo) {
        switch (id) {
            case 50:
                // Without a catalog URI, a default prompt is shown instead of the URL popup.
                boolean hasUri = mode >= mode_online && urisEnabled && catUris[selectedIndex] != null;
                if (hasUri) {
                    // Show the popup.
                    showPopup(52);
                } else {
                    GameController.showDefaultPrompt(280, 289, -1, 1);
                }

                // Save current item selection to restore later.
                savedIndex = selectedIndex;
                return true;
            case 49:
                showPopup(51);
                savedIndex = selectedIndex;
                return true;
            case 51:
                // Hands control to restartWith with the selected product's URI; this command is
                // reached only through popup 51, which is shown after commandState checked the
                // URI.
                GameController.restartWith(buyUris[selectedIndex]);
                return true;
            case 52:
                GameController.restartWith(catUris[selectedIndex]);
                return true;
        }

        return false;
    }

    // Displays the popups used for URL selection.
    private static void showPopup(int text) {
        final int id = 3;
        GameController.setChildType(id, GameController.findNodeIndex(id, 43), text);
        GameController.executeAction(6, id);
    }

    public final void reset() {
    }
}
