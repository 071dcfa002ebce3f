/*
 * Downloads one URL over HTTP on a background thread into a temporary file, named after the target
 * plus .dwl, and renames it to the final name once the whole body has been read without a cancel.
 * A partial download resumes from the temp file's length through a Range header. download()
 * records the listener and user object, calls setFileInfo(true) to pick the file names and the
 * resume offset, then BeginRun() starts a thread that runs beginDownload(). beginDownload()
 * follows 302 redirects, works out the total size, streams the body in 10 KB chunks and reports
 * start, progress, finish, stop or error to the listener. cancel() sets a flag that the read loop
 * checks, and downFileSize and fileSize are read from the caller's thread while the download
 * thread updates them.
 */
package com.lanbenor.aireader.downLoader;

import android.util.Log;

import com.framework.winsland.common.download.DownloadProgressListener;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownLoader {
	private static final String TAG = "Downloader";
	private String downloadUrl; // 下载链接地址
	private Object userObject = null; //携带用户参数
	private String saveFileName; // 保存文件名
	private long downFileSize = 0; // 已经下载的文件大小, 字节
	private File fileSaveDir = null; // 文件保存的目录
	private File saveFileAndPath = null; // 保存文件的路径
	private File tempFileAndPath = null; // 下载中临时文件的路径
	private long fileSize = 0; // 文件总大小, 字节
	private boolean isCancel = false; // 是否暂停下载
	private HttpURLConnection http = null; // HTTP连接
	private DownloadProgressListener listener = null;    //进度条实行监听器
    /**
     * Appended to the final name to form the in-progress file; setFileInfo treats an existing file
     * with this suffix as a resumable partial download.
     */
    private static final String FILE_SUFFIX = ".dwl";
    /**
     * Retries left after a failed attempt in beginDownload; it is only ever decremented here, so
     * every download run on this instance shares the same three retries.
     */
    private int reRunNum = 3;
	
	public DownLoader( String downloadUrl, File fileSaveDir ) {
		init( downloadUrl, fileSaveDir, null );
	}
    
    public DownLoader( String downloadUrl, File fileSaveDir, String fileName ) {
        init( downloadUrl, fileSaveDir, fileName );
    }
    
    /**
     * Rejects a null URL or directory with a RuntimeException; a null fileName is allowed and
     * means the name is derived later from the URL or the response headers.
     */
    public void init( String downloadUrl, File fileSaveDir, String fileName ){
        if( ( downloadUrl == null ) || ( fileSaveDir == null ) )
        {
            throw new RuntimeException("DownLoader init error" );
        }
        this.fileSaveDir = fileSaveDir;
        this.downloadUrl = downloadUrl;
        this.saveFileName = fileName;
        Log.d(TAG, "DownLoader url:" + downloadUrl + " Savedir:" + fileSaveDir + " filename:"+this.saveFileName );
    }
    
	public File getFilePathAndName() {
		return saveFileAndPath;
	}
	
	/**
	 * Total size in bytes narrowed to int, so a file of 2 GiB or more does not fit the returned
	 * value; it stays 0 until a 200 or 206 response has been read.
	 */
	public int getFileSize(){
        return (int) fileSize;
    }
	

    
    public void stop() {
        cancel();
    }
    
    public String getDownloadUrl() {
        return downloadUrl;
    }

	/**
	 * 退出下载
	 */
	public void cancel() {
		// Only sets the flag; the read loop in beginDownload sees it after its current chunk,
		// closes the file and reports onDownloadStop, and the .dwl file stays on disk for a later
		// resume.
		isCancel = true;
	}
	
	/**
	 * Fixes saveFileAndPath, tempFileAndPath and the resume offset. With bResume true an existing
	 * temp file is kept and its length becomes downFileSize, so a 1000-byte .dwl file makes the
	 * next request ask for bytes=1000-. Otherwise the temp file is deleted and recreated empty,
	 * with the offset reset to 0.
	 */
	public void setFileInfo( boolean bResume ){
	    
	    boolean bCreat = true;
        
        if( saveFileName == null ){
            saveFileName = baseName( downloadUrl.substring(downloadUrl.lastIndexOf('/')+1) );
        }
        
        if( saveFileName != null ){
            saveFileAndPath = new File( fileSaveDir, saveFileName );
            tempFileAndPath = new File( fileSaveDir, saveFileName + FILE_SUFFIX );
            
            Log.d(TAG, "DownloadBg SaveFile:" + saveFileAndPath + " downFile:" + tempFileAndPath );
            if( tempFileAndPath.exists() ){
                if( bResume ){
                    downFileSize = tempFileAndPath.length();
                    bCreat = false;
                }else{
                    tempFileAndPath.delete();
                }
            }
            
            if( bCreat )
            {
                try {
                    tempFileAndPath.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed create clears the name so that a later header or redirect step
                    // derives it again; the file references set above are left unchanged.
                    saveFileName = null;
                }
                downFileSize = 0;
            }
        }
	}
	
	/**
	 * Returns downFileSize right after setFileInfo, which is the resume offset before any byte has
	 * been transferred; the transfer runs on the thread that BeginRun starts, and its outcome
	 * arrives only through the listener.
	 */
	public int download( DownloadProgressListener callback, Object userObject ) throws Exception{
        
        this.userObject = userObject;
        this.listener = callback;
        // Cleared so that a cancel() from an earlier run does not stop the new run at its first
        // chunk.
        isCancel = false;
		if( callback != null ){
			callback.onDownloadStart( downloadUrl, this.userObject );
		}
		
	    setFileInfo(true);
		BeginRun();
		return (int) downFileSize;
	}
	
	/**
	 * 开启下载线程
	 */
	public void BeginRun() {
		new Thread() {
			@Override
			public void run() {
				beginDownload();
				super.run();
			}
		}.start();
	}
	
	/**
	 * Walks the header fields by index until getHeaderField returns null and uses the first
	 * Content-Disposition value that contains filename=. The value is lower-cased before matching,
	 * so attachment; filename=Book.TXT yields book.txt. With no such header the name is a random
	 * UUID plus .tmp.
	 */
	private String getFileName( HttpURLConnection conn ) {
	    int i = 0;
	    String filename;
	    for (i = 0; ; i++) {
	        String value = conn.getHeaderField(i);
	        if (value == null) {
	            filename = UUID.randomUUID() + ".tmp";
	            break;
	        }
	        
	        String key = conn.getHeaderFieldKey(i);
	        if (key != null && "content-disposition".equals(key.toLowerCase())) {
	            Pattern p = Pattern.compile(".*filename=(.*)");
	            Matcher m = p.matcher(value.toLowerCase());
	            if (m.find()) {
	                filename = baseName( m.group(1) );
	                break;
	            }
	        }
	    }
	    return filename;
	}    
	
	/**
	 * Keeps what follows the last / or \, so dir\sub/a.epub gives a.epub; an empty result, . or ..
	 * is replaced with a random UUID plus .tmp, so the returned name is never empty and has no
	 * separators.
	 */
	private static String baseName( String name ) {
	    String base = name.substring( Math.max( name.lastIndexOf('/'), name.lastIndexOf('\\') ) + 1 );
	    if( base.length() == 0 || ".".equals( base ) || "..".equals( base ) ){
	        return UUID.randomUUID() + ".tmp";
	    }
	    return base;
	}
	
	/**
	 * Runs one HTTP attempt; a redirect or a retry calls it again recursively, and each new
	 * attempt resumes from the current downFileSize.
	 */
	private void beginDownload() {
		try {
			URL downUrl = new URL( downloadUrl );
			http = (HttpURLConnection) downUrl.openConnection();
			
			System.setProperty("http.keepAlive", "false");
			//optional default is GET
			http.setConnectTimeout(5000); // set connect time out
			http.setRequestMethod("GET");
			//Acceptable media types acceptable for response
			http.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			http.setRequestProperty("Accept-Language", "zh-CN");
			http.setRequestProperty("Referer", downloadUrl ); 
			//Character set of the uploaded user data
			http.setRequestProperty("Charset", "UTF-8");
			
			// 设置断点续传的开始位置
			http.setRequestProperty("Range", "bytes=" + downFileSize + "-");
			
			// set user os and support method
			http.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			http.setRequestProperty("Connection", "Keep-Alive");
			http.connect();
			DownLoader.printResponseHeader(http);
			
			// A 302 is followed by hand: the connection is dropped, downloadUrl becomes the
			// Location value and the attempt repeats with the same Range offset. If no name was
			// set yet, it is taken from the new location and the temp file restarts at zero.
			if( http.getResponseCode() == 302 ){
				
				String location = http.getHeaderField("Location");
				http.disconnect();
				downloadUrl = location;
				
				if( saveFileName == null ){
		            saveFileName = baseName( downloadUrl.substring(downloadUrl.lastIndexOf('/')+1) );
		            setFileInfo( false );
		        }
				
				beginDownload();
			}else if( ( http.getResponseCode() == 200 ) || ( http.getResponseCode() == 206 ) ) {
				// For a 206 this is the length of the remaining range, not of the whole file.
				fileSize = http.getContentLength();
				
				if ( fileSize <= 0 ) {
                    throw new RuntimeException("Unkown file size ");
                }
				
				// Reached only when the name is still unset; it is then taken from the headers and
				// the temp file is recreated from zero. A 200 carries the whole body, so the temp
				// file is recreated from zero then too.
				if( saveFileName == null ){
                    saveFileName = getFileName( http );
                    setFileInfo( false );
                }else if( http.getResponseCode() == 200 ){
                    setFileInfo( false );
                }
				
				// Turns the body length into the total size. Resuming at 1000 bytes with a 206 of
				// 4000 bytes gives 5000. After a 200 the temp file was recreated and downFileSize
				// is 0, so the total equals the body length.
				fileSize += downFileSize;
				Log.d(TAG, "BeginRun fileSize:" + fileSize + "downFileSize:" + downFileSize );
				InputStream inStream = http.getInputStream();
				byte[] buffer = new byte[10240];
				int offset = 0;

				// Mode rwd writes each chunk's content synchronously to storage, so the temp
				// file's length tracks what has been received and can serve as the resume offset.
				RandomAccessFile threadfile = new RandomAccessFile(tempFileAndPath, "rwd");
				threadfile.seek(downFileSize);
				
				// Starting at 0 makes the first chunk always report progress; after that
				// onDownloadSize fires at most once per 500 ms.
				long lastTime = 0;
				
				try {
					// The cancel flag is checked only after a read returns, so a stalled read
					// delays the stop.
					while ((offset = inStream.read(buffer, 0, 10240 )) != -1
								&& isCancel == false ) {
						threadfile.write(buffer, 0, offset );
						downFileSize += offset;
						if( listener != null ){
							long currTime = new Date().getTime();
							if( (currTime - lastTime) > 500 ){
								lastTime = currTime;
								listener.onDownloadSize( downloadUrl, (int)downFileSize, userObject );
							}
						}
					}
				} finally {
					// Closed in finally so that a read or write failure still releases the file
					// before the exception reaches the retry path.
					threadfile.close();
					inStream.close();
				}

				if( isCancel == false ){
					Log.d(TAG,"DownloadBg finish");
					// Any existing file with the final name is removed first, and then the temp
					// file is renamed to it.
					if( saveFileAndPath.exists() )
		            {
		                saveFileAndPath.delete();
		            }
		            tempFileAndPath.renameTo( saveFileAndPath );
		            if( listener != null ){
		                listener.onDownloadFinish( downloadUrl, userObject );
		            }
				}else{
					Log.d(TAG,"DownloadBg cancel");
					if( listener != null ){
						listener.onDownloadStop( downloadUrl, true, userObject );
					}
				}
			}else{
				// Any other answer takes the retry path, as an unknown length does.
				throw new RuntimeException("Response code " + http.getResponseCode());
			}
		
		} catch ( Exception e ) {
		    // Every failure disconnects and retries from the current downFileSize while reRunNum
		    // is above 0, including an unknown length or an unexpected response code. Only when
		    // the retries are used up does the listener get onDownloadError.
		    e.printStackTrace();
		    if( http != null ){
		        http.disconnect();
            }
			Log.d(TAG, "BeginRun Expcetion:"+e.getLocalizedMessage());
			Log.d(TAG, "BeginRun reRunNum:"+reRunNum);
			if( reRunNum > 0 ){
			    reRunNum--;
			    beginDownload();
			    return;
			}
            if( listener != null ){
                listener.onDownloadError( e, userObject );
            }
        }
	}
	
	/**
     * 获取下载百分比
     */
    public int getDownloadPercent() {
        // Integer percent of downFileSize over getFileSize, so 2500 of 5000 bytes gives 50; a zero
        // size, as before any response, gives 0 instead of dividing by zero.
        int percent;
        
        if( this.getFileSize() == 0 )
        {
            percent = 0;
        }else
        {
            percent = (int) ((this.downFileSize * 100) / (this.getFileSize()));
        }
        
        return percent;
    }
    
    public String getSaveFileName() {
        return saveFileName;
    }
    
	
    //Get the response header
	public static Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
		// Collects the headers in response order; a field without a name is stored under a null
		// key, and a repeated name keeps only its last value.
		Map<String, String> header = new LinkedHashMap<String, String>();
		for (int i = 0;; i++) {
			String value = http.getHeaderField(i);
			if (value == null) {
				break;
			}
			header.put(http.getHeaderFieldKey(i), value);
		}

		return header;
	}
	
	//Print the response header
	public static void printResponseHeader(HttpURLConnection http) {
		Map<String, String> header = getHttpResponseHeader(http);

		for (Map.Entry<String, String> entry : header.entrySet()) {
			// An entry with a null key is logged as the bare value.
			String key = entry.getKey() != null ? entry.getKey() + ":" : "";
			Log.d(TAG, key+ entry.getValue());
		}
	}
}
