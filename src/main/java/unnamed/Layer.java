package unnamed;

import javax.microedition.lcdui.Graphics;

// A menu layer: GameController hands every menu hook to each of its layers in turn.
public interface Layer {
    // Called once at startup step 5, after the resource table has loaded.
    void init();

    // True while the layer takes the menu input itself, so the menu skips its own key handling.
    boolean isFinished();

    // Draws over the menu node; bit 1 of the result suppresses the list, bit 2 the title.
    int paintMenu(Graphics g, int menuId, int yOffset, int flags);

    // Answers a child's condition byte: 1 enables, -1 disables, 0 leaves it to the next layer.
    int commandState(int id, int pos);

    // True when left and right page through the node, through moveSelection.
    boolean hasPaging(int menuId);

    /**
     * Called with a left or right step, only for a node whose hasPaging is true.
     */
    void moveSelection(int menuId, int step);

    /**
     * The menu moves to node toId from node fromId.
     */
    void onEnter(int toId, int fromId);

    // Bit 1 hides the left soft key of the node, bit 2 the right one.
    int getCommandVisible(int menuId);

    // True when the layer carried out the action.
    boolean handleCommand(int id, int itemInfo);

    // Called when the screen size changes.
    void reset();
}
