/*
 * An IllegalArgumentException with three constructors; the Int variant argument is ignored.
 */
package serialization

public open class SerializationException : IllegalArgumentException {
    public constructor(msg: String) : super(msg)
    public constructor(message: String?, variant: Int) : super(message)
    public constructor(message: String?, cause: Throwable?) : super(message, cause)
}
