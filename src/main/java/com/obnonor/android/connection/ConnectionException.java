package com.obnonor.android.connection;

/**
 * ConnectionException: Class to handle exceptions when creating a connection.
 */

public class ConnectionException extends Exception {

    public static enum Type {
        /** Wrong parameter. */
        BAD_PARAMETER,

        /** Unable to build connection successfully. */
        BAD_CONNECTION,

        /** Authentication failed. */
        BAD_AUTHENCATION,

        /** Some unknown exception occured. */
        UNKNOWN_EXCEPTION,

        /** Some unknown error. */
        UNKNOWN_ERROR,
    };

    private static final long serialVersionUID = -2248947417895697774L;

    /**
     * Indexed by Type.ordinal(), so entries must stay in enum order. A Type added without a
     * message here throws ArrayIndexOutOfBoundsException.
     */
    private static final String errors[] = {
        "Wrong parameter",
        "Error building connection",
        "Error authencation",
        "Unknown exception",
        "Unknown error"};

    private String errorMessage = "";
    /**
     * -1 means no code. toString shows a code only when it is above zero.
     */
    private int errorCode = -1;
    private Type errorType;
    private String whereHappened;

    /**
     * Construct a ConnectionException.
     */
    public ConnectionException() {
        super();
    }
    /**
     * Construct a ConnectionException.
     *
     * The type's message is passed to the parent constructor.
     * @param errtype type of the error.
     * @param classname place where the exception happened.
     */
    public ConnectionException(Type errtype, Class classname) {
        // A null errtype throws NullPointerException here.
        super(errors[errtype.ordinal()]);
        errorType = errtype;
        // Class.toString() gives a "class " prefix before the fully qualified name.
        whereHappened = classname.toString();
    }

    /**
     * Construct a ConnectionException by using exception as cause.
     * @param exp original exception that cause ConnectionException happened.
     *            undefined error could be made defined.
     * @param classname place where the exception happened.
     */
    public ConnectionException(Throwable exp, Class classname) {
        // note: errorMessage is filled when we can't determine type
        super(exp);
        // The cause's message may be null. errorType stays null with this constructor.
        errorMessage = exp.getMessage();
        whereHappened = classname.toString();
    }
    /**
     * Construct a ConnectionException by using exception as cause.
     * @param exp original exception that cause ConnectionException happened.
     *            undefined error could be made defined.
     * @param errtype can override the type of original exep.
     * @param classname place where the exception happened.
     */
    public ConnectionException(Type errtype, Throwable exp, Class classname) {
        super(errors[errtype.ordinal()], exp);
        errorType = errtype;
        whereHappened = classname.toString();
    }
    /**
     * Construct a ConnectionException by using error code.
     * @param errtype  it must to be known error.
     *        e.g. use BAD_CONNECTION for undefined error.
     * @param errcode  error code reported for the failure.<br>
     * @param classname place where the exception happened.
     */
    public ConnectionException(Type errtype, int errcode, Class classname) {
        super(errors[errtype.ordinal()]);
        errorType = errtype;
        errorCode = errcode;
        whereHappened = classname.toString();
    }

    /**
     * Priority order: cause message, then a positive code, then type with location, then type
     * alone. The no-argument constructor yields an empty string.
     */
    public String toString() {
        String text = "";
        if (errorMessage != null && errorMessage.length() > 0)
            text = whereHappened + ": " + errorMessage;
        else if (errorCode > 0)
            text = whereHappened + ": (Code)" + Integer.toString(errorCode);
        else if (whereHappened != null && errorType != null)
            text = whereHappened + ": " + errors[errorType.ordinal()];
        else if(errorType != null)
            text = errors[errorType.ordinal()];
        return text;
    }
}
