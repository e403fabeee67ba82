public interface ErrorCodes {
	int FirstCode = CodeAllocator.allocate(14);

	int SecondCode = CodeAllocator.allocate(6);

	int ThirdCode = CodeAllocator.allocate(12);

	int FourthCode = CodeAllocator.allocate(6);

	int FifthCode = CodeAllocator.allocate(07);

	int SixthCode = CodeAllocator.allocate(03);

	int SeventhCode = CodeAllocator.allocate(04);

	int EighthCode = CodeAllocator.next();

	int NinthCode = CodeAllocator.next();

	int TenthCode = CodeAllocator.next();

	int EleventhCode = CodeAllocator.next();

	int TwelfthCode = CodeAllocator.next();

	int ThirteenthCode = CodeAllocator.next();

	int FourteenthCode = CodeAllocator.next();

	int FifteenthCode = CodeAllocator.next();

	int SixteenthCode = CodeAllocator.next();

	int SeventeenthCode = CodeAllocator.next();

	int EighteenthCode = CodeAllocator.next();

	// Reads itself before initialization, so it holds the default value 0.
	int NineteenthCode = ErrorCodes.NineteenthCode;
}
