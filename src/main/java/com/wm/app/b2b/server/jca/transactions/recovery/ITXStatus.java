/*
 * Defines integer codes for the stages a two-phase-commit transaction and its resources pass
 * through, and turns a code back into the matching constant name as a String.
 */
package com.wm.app.b2b.server.jca.transactions.recovery;

/**
 * Transaction status constants for the 2PC
 */
public abstract class ITXStatus {

	/** Local constants */
	public static final int TR_BEGIN = 0;
	public static final int TR_COMMIT_BEGIN = 1;
	public static final int TR_COMMIT_RESOURCE = 2;
	public static final int TR_COMMIT_END = 3;
	public static final int TR_ROLLBACK_BEGIN = 4;
	public static final int TR_ROLLBACK_END = 5;
	public static final int TR_ROLLBACK_RESOURCE = 6;
	public static final int TR_ROLLBACK_ONLY = 7;
	public static final int TR_PREPARE_BEGIN = 8;
	public static final int TR_PREPARE_RESOURCE = 9;
	public static final int TR_PREPARE_END = 10;
	public static final int TR_COMPLETED = 11;
	public static final int TR_RECOVERY = 12;
	public static final int TR_PREVIOUS_LOG = 13;
	public static final int TR_UNCOMPLETED = 14;
	/**
	 * -1 is the only negative code. Codes 15 to 19 continue the sequence after TR_UNCOMPLETED. Any
	 * new code must differ from all existing ones, since equal values would give the switch below
	 * duplicate case labels and fail to compile.
	 */
	public static final int TR_UNDEFINED = -1;
	public static final int TR_PREPARE_RESOURCE_END = 15;
    public static final int TR_ROLLBACK_RESOURCE_END = 16;
    public static final int TR_COMMIT_RESOURCE_END = 17;
    public static final int TR_FORGET_RESOURCE_END = 18;
    public static final int TR_FORGET_RESOURCE = 19;

	/**
	 * Converts any of the ITXStatus constants to String
	 * 
	 * @param constant
	 *            The ITXStatus to return as a String
	 * @return the String representation of the constant, if it is valid.
	 *         Otherwise, it returns TR_UNDEFINED
	 */
	public static String constantToString(int constant) 
	{
		// Never returns null, because every path through the switch assigns a name. Each case
		// mirrors one constant, so a new constant without a case here comes back as TR_UNDEFINED.
		// For example, 9 gives TR_PREPARE_RESOURCE, while 20 and -1 both give TR_UNDEFINED.
		String status = null;

		switch (constant) {
		case TR_BEGIN:
			status = "TR_BEGIN";
			break;
		case TR_COMMIT_BEGIN:
			status = "TR_COMMIT_BEGIN";
			break;
		case TR_COMMIT_RESOURCE:
			status = "TR_COMMIT_RESOURCE";
			break;
		case TR_COMMIT_END:
			status = "TR_COMMIT_END";
			break;
		case TR_ROLLBACK_BEGIN:
			status = "TR_ROLLBACK_BEGIN";
			break;
		case TR_ROLLBACK_END:
			status = "TR_ROLLBACK_END";
			break;
		case TR_ROLLBACK_RESOURCE:
			status = "TR_ROLLBACK_RESOURCE";
			break;
		case TR_ROLLBACK_ONLY:
			status = "TR_ROLLBACK_ONLY";
			break;
		case TR_PREPARE_BEGIN:
			status = "TR_PREPARE_BEGIN";
			break;
		case TR_PREPARE_RESOURCE:
			status = "TR_PREPARE_RESOURCE";
			break;
		case TR_PREPARE_END:
			status = "TR_PREPARE_END";
			break;
		case TR_COMPLETED:
			status = "TR_COMPLETED";
			break;
		case TR_RECOVERY:
			status = "TR_RECOVERY";
			break;
		case TR_PREVIOUS_LOG:
			status = "TR_PREVIOUS_LOG";
			break;
		case TR_UNCOMPLETED:
			status = "TR_UNCOMPLETED";
			break;
		case TR_PREPARE_RESOURCE_END:
			status = "TR_PREPARE_RESOURCE_END";
			break;
		case TR_ROLLBACK_RESOURCE_END:
			status = "TR_ROLLBACK_RESOURCE_END";
			break;
		case TR_COMMIT_RESOURCE_END:
			status = "TR_COMMIT_RESOURCE_END";
			break;
		case TR_FORGET_RESOURCE_END:
		    status = "TR_FORGET_RESOURCE_END";
		    break;
        case TR_FORGET_RESOURCE:
            status = "TR_FORGET_RESOURCE";
        break;
		
		// Catches every value without its own case, including -1, which is TR_UNDEFINED itself.
		default:
			status = "TR_UNDEFINED";
			break;
		} // switch

		return status;
	};

} // class
