/*
 * Declares file operations on top of stream access: creating and deleting a file, checking whether
 * it exists, creating a directory, and restating the data output stream method from StreamAccess.
 */
package javax.microedition.file;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamAccess;

/**
 * 
 * <code>FileAccess</code>接口 ,用于访问文件.
 * 
 */
public interface FileAccess extends StreamAccess{

	/** 在该文件路径下新建文件 */
	public void create() throws IOException;

	/** 删除该文件 */
	public void delete() throws IOException;

	public boolean exists();

	@Override
	public DataOutputStream openDataOutputStream() throws IOException;

	/** 创建名为文件路径的文件夹 */
	public void createDirectory() throws IOException;
}
