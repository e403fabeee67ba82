public interface ErrorCodes {
	int FIRST_CODE = CodeAllocator.allocate(14);

	int SECOND_CODE = CodeAllocator.allocate(6);

	int THIRD_CODE = CodeAllocator.allocate(12);

	int FOURTH_CODE = CodeAllocator.allocate(6);

	int FIFTH_CODE = CodeAllocator.allocate(07);

	int SIXTH_CODE = CodeAllocator.allocate(03);

	int WORLD_HEADER_START = CodeAllocator.allocate(04);

	int EIGHTH_CODE = CodeAllocator.next();

	int NINTH_CODE = CodeAllocator.next();

	int TENTH_CODE = CodeAllocator.next();

	int ELEVENTH_CODE = CodeAllocator.next();

	int TWELFTH_CODE = CodeAllocator.next();

	int WORLD_TITLE_INDEX = CodeAllocator.next();

	int DEBUG_CODE = CodeAllocator.next();

	int LEVEL_VAR = CodeAllocator.next();

	int SixteenthCode = CodeAllocator.next();

	int SeventeenthCode = CodeAllocator.next();

	int EighteenthCode = CodeAllocator.next();

	// Reads itself before initialization, so it holds the default value 0.
	int NineteenthCode = ErrorCodes.NineteenthCode;
}
