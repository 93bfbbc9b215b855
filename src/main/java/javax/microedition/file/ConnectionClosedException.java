package javax.microedition.file;

/**
 * 
 * 连接关闭异常类.
 *
 */
public final class ConnectionClosedException extends RuntimeException {

}
