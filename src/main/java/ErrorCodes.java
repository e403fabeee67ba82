/**
 * Defines integer constants whose values come from CodeAllocator calls made as the interface
 * initializes. Java runs these initializers in textual order, so the first seven constants call
 * allocate with a count and the later ones call next. Moving or inserting a constant changes which
 * call each one gets.
 */
public interface ErrorCodes {
	int MENU_LABEL_FRAMES = CodeAllocator.allocate(14);

	int LANGUAGE_NAMES = CodeAllocator.allocate(6);

	int ROW_LABEL_FRAMES = CodeAllocator.allocate(12);

	int ONLINE_LABEL_FRAMES = CodeAllocator.allocate(6);

	int MENU_LABELS = CodeAllocator.allocate(7);

	int ONLINE_LABELS = CodeAllocator.allocate(3);

	int DIFFICULTY_LABELS = CodeAllocator.allocate(4);

	int BAR_GRID = CodeAllocator.next();

	int EQUALIZER_BAR = CodeAllocator.next();

	int YES_FRAMES = CodeAllocator.next();

	int NO_FRAMES = CodeAllocator.next();

	int PANEL_BACKGROUND = CodeAllocator.next();

	int NEW_GAME_TITLE = CodeAllocator.next();

	int NAME_TITLE = CodeAllocator.next();

	int LOADING_TEXT = CodeAllocator.next();

	int SixteenthCode = CodeAllocator.next();

	int SeventeenthCode = CodeAllocator.next();

	int EighteenthCode = CodeAllocator.next();

	// Reads itself before initialization, so it holds the default value 0.
	int NineteenthCode = ErrorCodes.NineteenthCode;
}
