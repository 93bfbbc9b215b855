/*
 * Maps a file URL to a name in the app's private files directory and performs file operations
 * there through MIDlet.context. The constructor reduces the URL to its last path segment. The File
 * built from that name answers the existence and directory checks, while streams are opened and
 * files deleted by the same name. Each handle keeps at most one input and one output stream at a
 * time. close releases them and sets a flag, after which create, delete, exists and
 * createDirectory throw ConnectionClosedException.
 */
package javax.microedition.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.midlet.MIDlet;

/**
 * 
 * 实现了FileAccess接口,使文件访问能正常进行.
 * 
 */
public final class FileHandle implements FileAccess{
	
	// android平台文件对应的输入输出流
	private FileInputStream inputStream;
	private FileOutputStream outputStream;
	private DataOutputStream dataOutput;
	private DataInputStream dataInput;
	
	/**
	 * 标识当前连接已经关闭,用于抛出<code>ConnectionClosedException</code>异常
	 */
	private boolean closed = false;

	/**
	 * 适配后文件路径
	 */
	private String path;
	
	/**
	 * 将适配后文件路径组成<code>File</code>对象
	 */
	private File file;

	/**
	 * 根据传入的适配前文件路径构成对象
	 * 
	 * @param url
	 *            适配前文件路径
	 */
	public FileHandle(String url) {
		/** 去掉最后一个分隔符及其前面的所有字符 */
		path = url.substring(url.lastIndexOf("/"));
		path = path.substring(1);
		/** 最后一个分隔符后没有字符,即没有文件名,将路径名设置为除去"file://"的字符串 */
		if (path.length() == 0)
			path = url.substring("file://".length());
		// The exists and directory checks use this File in the app's files dir, where the streams
		// opened by name through MIDlet.context live too.
		file = new File(MIDlet.context.getFilesDir(), path);
	}

	/**
	 * 返回用于读取该文件的数据输入流,如果已经被打开返回null
	 */
	@Override
	public final DataInputStream openDataInputStream() throws IOException {

		/**
		 * 文件不存在
		 */
		if (!file.exists())
			throw new IOException();

		/** 当前路径下是目录 */
		if (file.isDirectory())
			throw new IOException();

		// The input field is shared with openInputStream, so once either method has opened the
		// file, both return null until close clears it.
		if (inputStream != null)
			return null;
		else {
			/* 从应用私有存储中打开文件 */
			inputStream = MIDlet.context.openFileInput(path);

			dataInput = new DataInputStream(inputStream);
			return dataInput;
		}
	}

	/**
	 * 返回一个输入流,用于从指定文件中读取数据,如果已经被打开返回null
	 */
	@Override
	public final InputStream openInputStream() throws IOException {
		/**
		 * 文件不存在
		 */
		if (!file.exists())
			throw new IOException();

		/** 当前路径下是目录 */
		if (file.isDirectory())
			throw new IOException();

		if (inputStream != null)
			return null;
		else {
			inputStream = MIDlet.context.openFileInput(path);
			return inputStream;
		}
	}

	/**
	 * 打开指定文件名的文件
	 */
	@Override
	public final DataOutputStream openDataOutputStream() throws IOException {

		/** 当前路径下是目录 */
		if (file.isDirectory())
			throw new IOException();

		/** 覆盖原有文件 */
		if (file.exists())
			delete();

		// The existing file is deleted before this check, so a repeat call still removes the file
		// and then returns null; delete also throws if the handle is closed.
		if (outputStream != null)
			return null;
		else {
			outputStream = MIDlet.context.openFileOutput(path, MIDlet.context.MODE_PRIVATE);

			dataOutput = new DataOutputStream(outputStream);
			return dataOutput;
		}
	}

	/**
	 * 返回用于指定文件的输出流对象
	 */
	@Override
	public final OutputStream openOutputStream() throws IOException {
		/**
		 * 文件不存在或当前路径下是目录
		 */
		if (!file.exists() || file.isDirectory())
			throw new IOException();

		// Unlike openDataOutputStream, this requires the file to exist already; MODE_PRIVATE
		// without MODE_APPEND replaces its contents.
		if (outputStream != null)
			return null;
		else {
			outputStream = MIDlet.context.openFileOutput(path, MIDlet.context.MODE_PRIVATE);
			return outputStream;
		}
	}

	/**
	 * Only checks that nothing exists at the path and throws IOException otherwise; no file is
	 * written here.
	 */
	@Override
	public final void create() throws IOException {

		if (closed)
			throw new ConnectionClosedException();

		if (file.exists() || file.isDirectory())
			throw new IOException();
	}

	@Override
	public final void delete() throws IOException {
		if (closed)
			throw new ConnectionClosedException();
		if (!file.exists() || file.isDirectory())
			throw new IOException();

		MIDlet.context.deleteFile(path);
	}

	/**
	 * Wrappers are closed before the raw streams; closing a wrapper also closes its underlying
	 * stream, and closing that stream a second time is harmless.
	 */
	@Override
	public final void close() throws IOException {
		/**将所有不为空的流置空*/
		if (dataInput != null) {
			dataInput.close();
			dataInput = null;
		}
		if (dataOutput != null) {
			dataOutput.close();
			dataOutput = null;
		}
		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}
		if (outputStream != null) {
			outputStream.close();
			outputStream = null;
		}

		/**标记连接已经断开*/
		closed = true;
	}

	@Override
	public final boolean exists() {
		if (closed)
			throw new ConnectionClosedException();
		/** 检查文件是否存在 */
		return file.exists();
	}

	@Override
	public final void createDirectory() throws IOException {
		if (closed)
			throw new ConnectionClosedException();
		// mkdir creates only the last path component, so a path whose parent directory is missing
		// is not created.
		if (file.exists() || file.isFile())
			throw new IOException();
		file.mkdir();
	}
}
