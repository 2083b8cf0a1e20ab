/*
 * Runs a launcher screen that makes sure a game's expansion data file is on external storage and
 * intact, then starts NativeActivity with paths and display details as extras. The inner view's
 * constructor loads strings, builds dialogs, works out paths, moves old saves and picks a first
 * state through checkDisk, which may lead on to verifyData, checkLicense or downloadFile. These
 * steps share only the volatile downloadStatus and a few volatile counters. Worker threads write
 * them, and a polling thread reads them every half second, posts dialog updates to the UI thread
 * and stops once it reaches START_GAME, NEED_BASE_APP or ERROR.
 */
package se.solbedor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;

import se.telrovex.hamiltonthd.R;

public class Activity extends android.app.Activity {

	/**
	 * States of the launcher. The polling loop treats START_GAME, NEED_BASE_APP and ERROR as final
	 * and START_DOWNLOAD as a request to call downloadFile. CHECK_LICENSE, VERIFYING and
	 * DOWNLOADING only choose which dialog is shown, and CHECK_DISK just waits.
	 */
	public enum StatusEnum {
		CHECK_DISK,
		CHECK_LICENSE,
		START_DOWNLOAD,
		DOWNLOADING,
		VERIFYING,
		START_GAME,
		NEED_BASE_APP,
		ERROR
	}
	
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};

	@Override
	public void onCreate(Bundle si){
		super.onCreate(si);
		// All work starts in the CustomView constructor, so it begins as soon as the view is built
		// here.
		setContentView(new CustomView(this));
	}
	
	/**
	 * A View that holds the launcher's state, dialogs and threads; it overrides no drawing.
	 */
	private class CustomView extends View {
		/**
		 * Serves both as the copy buffer size and as the divisor that turns byte counts into
		 * megabytes for the progress bar, e.g. 52,428,800 bytes show as 50.
		 */
		public static final int MEGABYTE = 1024 * 1024;
		/**
		 * Centimetres per inch; xdpi divided by this gives pixels per centimetre, e.g. 320 / 2.54
		 * ≈ 126.
		 */
		public static final float INCH = 2.54f;

		private Handler alertDialogHandler;
		private ProgressDialog progressBar;
		private ProgressDialog verifyBar;
		private AlertDialog baseAppDialog;
		private AlertDialog alertDialog;
		/**
		 * Bytes of the expansion file present so far, including a resumed prefix; written by the
		 * download thread and read by posts on the UI thread.
		 */
		private volatile int byteCount = 0;
		/**
		 * -1 means the total is unknown, which makes the progress dialog show a running megabyte
		 * count instead of a bar.
		 */
		private volatile int fileSize = -1;
		/**
		 * Set only when the active network at construction is a connected Wi-Fi network;
		 * downloadFile refuses to start otherwise.
		 */
		private volatile Boolean connection_ok = false;
		private volatile StatusEnum downloadStatus = StatusEnum.CHECK_DISK;
		private Handler progressHandler;
		/**
		 * Set when the launch intent carries developer data extras; the expansion file is then not
		 * checked and is not passed to the game.
		 */
		private Boolean skipOBB = false;
		private Boolean skipLicense = false;
		private Boolean gameExpansion = false;
		private String downloadError = "";
		private String obb_name = "";
		private String obb_path = "";
		private String data_path = "";
		private String cache_path = "";
		private String src_path = "";
		private String STR_DEV_VERSION = "";
		private String STR_DOWNLOADING_ASSETS = "";
		private String STR_VERIFYING_ASSETS = "";
		private String STR_OBB_SOURCE = "";
		private String STR_CONNECT_TO_WIFI = "";
		private String STR_COULD_NOT_DOWNLOAD = "";
		private String STR_COULD_NOT_VERIFY = "";
		private String STR_DATA_CORRUPT = "";
		private String STR_MEDIA_MOUNT_ERROR = "";
		private String STR_LICENCE_ERROR = "";
		private String STR_NEED_BASE_APP = "";
		private String STR_BASE_APP = "";
		private String STR_BASE_OBB = "";
		private String BASE64_PUBLIC_KEY = "";
		
		public CustomView(Context context){
			super(context);
			
			Resources res = getResources();
			
			STR_DOWNLOADING_ASSETS = res.getString(R.string.downloading_assets);
			STR_VERIFYING_ASSETS = res.getString(R.string.verifying_assets);
			STR_DEV_VERSION = res.getString(R.string.dev_version);
			STR_OBB_SOURCE = res.getString(R.string.obb_source);
			STR_CONNECT_TO_WIFI = res.getString(R.string.connect_to_wifi);
			STR_COULD_NOT_DOWNLOAD = res.getString(R.string.could_not_download);
			STR_COULD_NOT_VERIFY = res.getString(R.string.could_not_verify);
			STR_DATA_CORRUPT = res.getString(R.string.data_corrupt);
			STR_MEDIA_MOUNT_ERROR = res.getString(R.string.mount_error);
			STR_LICENCE_ERROR = res.getString(R.string.licence_error);
			STR_NEED_BASE_APP = res.getString(R.string.need_base_app);
			STR_BASE_APP = res.getString(R.string.base_app);
			STR_BASE_OBB = res.getString(R.string.base_obb);
			BASE64_PUBLIC_KEY = res.getString(R.string.base64_public_key);

			// Any of the bundle-dir, data-dir or host extras means the game brings its own data,
			// so the state jumps straight to START_GAME with no disk or licence step.
			Bundle b = getIntent().getExtras();
			if (b != null && (b.getString("bundle-dir") != null || b.getString("data-dir") != null || b.getString("host") != null)) {
				downloadStatus = StatusEnum.START_GAME;
				skipOBB = true;
				skipLicense = true;
			}
			
			// A non-empty download source makes checkLicense go straight to START_DOWNLOAD and
			// lets downloadFile go on without a .url cache file.
			if (STR_OBB_SOURCE.length() > 0) {
				skipLicense = true;
			}
			
			// A non-empty base app package turns this into an add-on that uses the base app's
			// package for paths and version, and whose missing file leads to NEED_BASE_APP rather
			// than a download.
			if (STR_BASE_APP.length() > 0) {
				gameExpansion = true;
			}
			
			// Created on the UI thread, so everything the polling thread posts through it runs
			// there.
			progressHandler = new Handler();
			progressBar = new ProgressDialog(context);
			progressBar.setCancelable(false);
			progressBar.setMessage(STR_DOWNLOADING_ASSETS);
			progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBar.setProgress(0);
			// A placeholder maximum until a real file size is known.
			progressBar.setMax(1);
			
			verifyBar = new ProgressDialog(context);
			verifyBar.setCancelable(false);
			verifyBar.setMessage(STR_VERIFYING_ASSETS);
			verifyBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			baseAppDialog = new AlertDialog.Builder(context).create();
			baseAppDialog.setCancelable(false);
			baseAppDialog.setMessage(STR_NEED_BASE_APP);
			// OK opens the store page for the base app through a market: URI. A failed start is
			// ignored, and the activity finishes either way.
			baseAppDialog.setButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=" + STR_BASE_APP));
						startActivity(marketIntent);
					} catch (Exception e) {
					}
					finish();
				}
			});
			
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCancelable(false);
			// Every error is final: confirming the alert closes the activity.
			alertDialog.setButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Only Wi-Fi counts; on mobile data connection_ok stays false and any download ends
			// with the connect-to-Wi-Fi error.
			if (info != null && info.isAvailable() && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
				connection_ok = true;
			}
			
			String name = context.getPackageName();
			if (gameExpansion) {
				name = STR_BASE_APP;
			}
			
			int package_version = 0;
			try {
				// Version code of this package or of the base app; if the lookup throws it stays 0
				// and that 0 goes into the file name.
				package_version  = context.getPackageManager().getPackageInfo(name, PackageManager.GET_META_DATA).versionCode;
			} catch (Exception e) {
			}
			
			// Without mounted external storage no paths are set, and the polling loop shows the
			// mount error and stops.
			if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				downloadError = STR_MEDIA_MOUNT_ERROR;
				downloadStatus = StatusEnum.ERROR;
			} else {
				// For example, an empty dev version, version code 12 and package pkg give
				// main.12.pkg.obb.
				obb_name = String.format("main%s.%d.%s.obb", STR_DEV_VERSION, package_version, name);
				if (gameExpansion) {
					obb_name = STR_BASE_OBB;
				}
				// Both directories end with a slash, so file names are appended to them directly.
				obb_path = String.format("%s/Android/obb/%s/", Environment.getExternalStorageDirectory().getAbsolutePath(), name);
				data_path = String.format("%s/Android/data/%s/files/", Environment.getExternalStorageDirectory().getAbsolutePath(), name);
				cache_path = data_path + "cache/";
				src_path = STR_OBB_SOURCE + obb_name;
				
				// Clear the cache path.
				File _cache_path = new File(cache_path);
				// The cache directory is emptied on every launch and then made again.
				if (_cache_path.exists()) {
					deleteDir(_cache_path);
				}
				_cache_path.mkdirs();
				
				// Make the other two paths.
				new File(obb_path).mkdirs();
				new File(data_path).mkdirs();
				
				// Copy old save files.
				String newsave = String.format("%s/Android/data/%s/files/save", Environment.getExternalStorageDirectory().getAbsolutePath(), name);
				// Saves are copied only when the new save directory is missing and the old one
				// under Downloads exists, file by file and byte for byte. Any exception removes
				// the half-filled new directory, so the same copy is tried again on the next
				// launch.
				File newf = new File(newsave);
				try {
					String oldsave = String.format("%s/se.telrovex.hamiltonthd/save", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
					File oldf = new File(oldsave);
					if (!newf.exists() && oldf.exists()) {
						newf.mkdirs();
						String[] children = oldf.list();
						for (int i=0; i<children.length; i++) {
							String infile = String.format("%s/%s", oldsave, children[i]);
							String outfile = String.format("%s/%s", newsave, children[i]);
							FileInputStream fis = new FileInputStream(infile);
							FileOutputStream fos = new FileOutputStream(outfile);
							Log.w("copyOldSaves", String.format("%s -> %s", infile, outfile));
							byte[] buf = new byte[1024];
							int j;
							while( (j = fis.read(buf)) != -1) {
							   fos.write(buf, 0, j);
							}
							fis.close();
							fos.close();						
						}
					}
				} catch (Exception e) {
					// There is no valid old save location. Delete hanging files.
					try {
						deleteDir(newf);
					} catch (Exception e2) {
					}
				}
				
				// Do we have a valid expansion?
				if (!skipOBB) {
					// Runs before the polling thread starts, so a first state is set before
					// anything reads it.
					checkDisk();
				}
			}
			
			// Polls downloadStatus twice a second. While the state is VERIFYING, CHECK_LICENSE or
			// DOWNLOADING, each pass posts a dialog refresh again even if nothing changed.
			new Thread(new Runnable() {
				public void run() {
					while(true) {
						if (downloadStatus == StatusEnum.VERIFYING || downloadStatus == StatusEnum.CHECK_LICENSE) {
							progressHandler.post(new Runnable() {
								public void run() {
									progressBar.dismiss();	
									verifyBar.show();
								}
							});							
						} else if (downloadStatus == StatusEnum.START_DOWNLOAD) {
							// Called on the polling thread; downloadFile sets DOWNLOADING at once,
							// so it is started once for each START_DOWNLOAD.
							downloadFile();		
						} else if (downloadStatus == StatusEnum.DOWNLOADING) {
							progressHandler.post(new Runnable() {
								public void run() {
									progressBar.show();	
									verifyBar.dismiss();	
									// With a known size the bar counts whole megabytes, e.g. 30 MB
									// of 120 MB shows 30 of 120.
									if (fileSize >= 0) {
										progressBar.setProgress(byteCount / MEGABYTE);
										progressBar.setMax(fileSize / MEGABYTE);
										progressBar.setMessage(STR_DOWNLOADING_ASSETS);
									} else {
										progressBar.setMessage(STR_DOWNLOADING_ASSETS + " " + (byteCount / MEGABYTE) + "Mb");
									}
								}
							});								
						} else if (downloadStatus == StatusEnum.START_GAME) {
							progressBar.dismiss();	
							verifyBar.dismiss();	
							
							Bundle b = getIntent().getExtras();
							Intent in = new Intent(getBaseContext(), NativeActivity.class);
							in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
							
							// Caller extras are passed through. Unless skipOBB is set, the
							// expansion flag is added and a caller's obb-dir is kept in place of
							// this launcher's path; with no extras the launcher's own expansion
							// file is always used.
							if (b != null) {
								in.putExtras(b);
								
								if (!skipOBB) {
									in.putExtra("apk-ext-assets", "true");
									
									if (b.getString("obb-dir") == null) {
										in.putExtra("obb-dir", obb_path + obb_name);
									}
								}
							} else {
								in.putExtra("apk-ext-assets", "true");
								in.putExtra("obb-dir", obb_path + obb_name);
							}
							
							if (gameExpansion) {
								in.putExtra("expansion", "true");
							}
							
							in.putExtra("cache-dir", cache_path);
							
							DisplayMetrics metrics = new android.util.DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(metrics);
							in.putExtra("pixels-per-cm", String.valueOf(metrics.xdpi / INCH));
							
							Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
							// Rotation becomes degrees as a string; any other value is sent as
							// "0".
							switch(display.getRotation()) {
							case Surface.ROTATION_90:
								in.putExtra("device-orientation", "90");
								break;
							case Surface.ROTATION_180:
								in.putExtra("device-orientation", "180");
								break;
							case Surface.ROTATION_270:
								in.putExtra("device-orientation", "270");
								break;
							default:
								in.putExtra("device-orientation", "0");
								break;
							}
							
							getBaseContext().startActivity(in);
							// Finishing and returning end both this activity and the polling
							// thread.
							finish();
							return;
						} else if (downloadStatus == StatusEnum.NEED_BASE_APP) {
							Log.w("downloadLocal", "Need base app!");
							progressHandler.post(new Runnable() {
								public void run() {
									progressBar.dismiss();	
									verifyBar.dismiss();
									baseAppDialog.show();
								}
							});
							return;
						} else if (downloadStatus == StatusEnum.ERROR) {
							Log.w("downloadLocal", "Error: " + downloadError);
							progressHandler.post(new Runnable() {
								public void run() {
									progressBar.dismiss();	
									verifyBar.dismiss();
									alertDialog.setMessage(downloadError);
									alertDialog.show();
								}
							});
							return;
						}
						
						try {
							Thread.sleep(500);// 1/2 second
						} catch (Exception e) {
							downloadStatus = StatusEnum.ERROR;
						}
					}
				}
			}).start();
		}
		
		/**
		 * Picks the next step from three files: the expansion file in obb_path, and the .md5
		 * marker and .resume marker in data_path. The .md5 marker means an earlier check passed,
		 * so the game starts. An expansion file with neither marker is verified. A .resume marker
		 * means a partial download, which goes on to the licence and download path, or to
		 * NEED_BASE_APP for an add-on. Any exception becomes ERROR with the exception text.
		 */
		public void checkDisk() {
			downloadStatus = StatusEnum.CHECK_DISK;
			
			Log.w("checkDisk", "Path: " + obb_path + obb_name);
			
			try {
                File fobb = new File(obb_path + obb_name);
                File fmd5 = new File(data_path + obb_name + ".md5");
                File rsm = new File(data_path + obb_name + ".resume");
            
                if (fmd5.exists() && fobb.exists()) {
                	// Start the game as there is no work to be done.
                	downloadStatus = StatusEnum.START_GAME;
                } else if (!fmd5.exists() && !rsm.exists() && fobb.exists()) {
                	// An expansion file has been found, verify the data.
                	verifyData();
                } else if(gameExpansion) {
                	// Base APP has not been installed or a corrupted download has hapened.
                	downloadError = STR_NEED_BASE_APP;
                	downloadStatus = StatusEnum.NEED_BASE_APP;
                } else {
                	// No valid file has been found, check license.
                	checkLicense();
                }
            } catch (Exception fnfe){
            	downloadError = fnfe.toString();
            	downloadStatus = StatusEnum.ERROR;
            }
		}
		
		/**
		 * Deletes depth-first and stops at the first failed delete, returning false and leaving
		 * the rest in place; a plain file is just deleted.
		 */
		public boolean deleteDir(File dir) {
		    if (dir.isDirectory()) {
		        String[] children = dir.list();
		        for (int i=0; i<children.length; i++) {
		            boolean success = deleteDir(new File(dir, children[i]));
		            if (!success) {
		                return false;
		            }
		        }
		    }
		    
		    // The directory is now empty so delete it.
		    return dir.delete();
		}
		
		/**
		 * With skipLicense the polling thread starts the download; otherwise downloadFile runs at
		 * once from here and then needs a .url cache file to go on.
		 */
		public void checkLicense() {
			downloadStatus = StatusEnum.CHECK_LICENSE;
			Log.w("checkLicense", "Checking...");
			
			try {
				if (skipLicense) {
					downloadStatus = StatusEnum.START_DOWNLOAD;
				} else {
					downloadFile();
				}
			} catch (Exception e) {
				downloadError = e.toString();
				downloadStatus = StatusEnum.ERROR;				
			}
		}
		
		/**
		 * Expects a 4-byte signature "obb\0", then a 16-byte MD5 of everything after it, then the
		 * payload. On a match it writes the .md5 marker, so later launches skip this step. A bad
		 * signature, a wrong sum or a missing file all end with the file deleted and the
		 * data-corrupt error.
		 */
		public void verifyData() {
	        downloadStatus = StatusEnum.VERIFYING;
			Thread workerThread = new Thread(new Runnable() {
	            public void run() {
	            	try {
		                Log.w("verifyData", "Path: " + obb_path + obb_name);
		                
		                File f = new File(obb_path + obb_name);
		                if (!f.exists()) {
		                	Log.w("verifyData", "File did not exists: " + obb_path + obb_name);
		                } else {
			                MessageDigest digest = MessageDigest.getInstance("MD5");
			                FileInputStream fin = new FileInputStream(f);
			                
			                Log.w("verifyData", "File size: " + f.length());
	
			                byte[] sign = new byte[4];
			                fin.read(sign, 0, 4);
			                if (!Arrays.equals(sign, new byte[] { 'o', 'b', 'b', '\0' })) {
			                	Log.w("verifyData", "Bad signature!");
			                	fin.close();
			                } else {
			                	byte[] md5sum = new byte[16];
			                    fin.read(md5sum, 0, 16);
			                    
				                byte[] buffer = new byte[MEGABYTE];
				                int len;
				                // The digest covers every byte after the first 20.
				                while((len = fin.read(buffer)) > 0) {
				                    digest.update(buffer, 0, len);
				                }
				                fin.close();
				                
				                byte[] sum = digest.digest();
				                if (Arrays.equals(md5sum, sum)) {
				                	FileOutputStream fout = new FileOutputStream(data_path + obb_name + ".md5");
				                	fout.write(md5sum, 0, 16);
				                	fout.close();
				                	downloadStatus = StatusEnum.START_GAME;
				                	return;
				                	
				                }
				                
				                // Width is twice the byte count, so a 16-byte sum prints as 32
				                // zero-padded hex digits.
				                Log.w("verifyData", String.format("File is corrupt: %s != %s", String.format("%0" + (md5sum.length << 1) + "X", new BigInteger(1, md5sum)),
				                		String.format("%0" + (sum.length << 1) + "X", new BigInteger(1, sum))));
		                   
				        }
				                
		                }
		        
		                // Data was corrupt, delete it.
		                f.delete();
		             	downloadError = STR_DATA_CORRUPT;
		            	downloadStatus = StatusEnum.ERROR;
	            	} catch (Exception e) {
	            		downloadError  = STR_COULD_NOT_VERIFY;
	            		downloadStatus = StatusEnum.ERROR;
	            	}
	            }
			});
			workerThread.start();
		}
		
		/**
		 * Without Wi-Fi this fails at once; otherwise a worker thread fetches the file and hands
		 * it to verifyData. Any exception gives the could-not-download error and leaves the
		 * partial file and .resume marker, so a later launch can resume.
		 */
		public void downloadFile() {
			downloadStatus = StatusEnum.DOWNLOADING;
			
			if (!connection_ok) {
            	downloadError = STR_CONNECT_TO_WIFI;
            	downloadStatus = StatusEnum.ERROR;
			} else {
				Thread workerThread = new Thread(new Runnable() {
		            public void run() {
		            	try {
		            		// A .url file next to the data overrides the source URL; without one,
		            		// only a configured source lets the download go on.
		            		File f = new File(data_path + obb_name + ".url");
		            		if (f.exists()) {
			            		try {
			            			Log.w("downloadFile", "Found URL cache!");
				            		FileInputStream fin = new FileInputStream(data_path + obb_name + ".url");
								    byte[] fileData = new byte[fin.available()];
								    fin.read(fileData);
								    fin.close();
								    src_path = new String(fileData, "UTF-8");
			            		} catch (Exception e) {
			            			Log.w("downloadFile", "Could not open URL file!");
			            		}
		            		} else if (!skipLicense) {
		            			downloadError = STR_LICENCE_ERROR;
		            			downloadStatus = StatusEnum.ERROR;
		            			return;
		            		}

		            		Log.w("downloadFile", "URL: " + src_path);
			                URL url = new URL(src_path);
			                URLConnection conn = url.openConnection();
		                    conn.setConnectTimeout(5000);
		                    conn.setReadTimeout(10000);
		                    
		                    byteCount = 0;
				            File obbFile = new File(obb_path + obb_name);
				            Boolean resume = false;
				            try {
				            	// A partial file is resumed from its length, with If-Range set to
				            	// the stored Last-Modified value, so the server sends only the
				            	// rest if the file is unchanged. These properties have to be set
				            	// before any header is read, because reading a header opens the
				            	// connection.
				            	if (obbFile.exists()) {
				            		int len = (int)obbFile.length();
				    		    	Log.w("downloadFile", "Resuming download: " + len);
						            
				    		    	FileInputStream fin = new FileInputStream(data_path + obb_name + ".resume");
	                                byte[] fileData = new byte[fin.available()];
	                                fin.read(fileData);
	                                fin.close();
				                
	                                String req = new String(fileData, "UTF-8");
						            
	                                Log.w("downloadFile", "If-Range: " + req);
						            
	                                conn.setRequestProperty("If-Range",  req);
	                                conn.setRequestProperty("Range",  "bytes=" + len + "-");

	                                byteCount = len;
	                                resume = true;
				            	}
					        } catch (Exception e) {
					        	// No resume
					        	Log.w("downloadFile", "Could not resume download!");
					        }
				            // A reply without Content-Range holds the whole file, so counting
				            // restarts and the file is overwritten rather than appended to.
				            if (resume && conn.getHeaderField("Content-Range") == null) {
				            	// The server sent the whole file, so start it over
				            	resume = false;
				            	byteCount = 0;
				            }
		                    
	                        fileSize = -1;
				            // Only plain http replies are used for the size and the resume marker;
				            // other protocols leave fileSize at -1 and write no .resume file.
				            if (url.getProtocol().equals("http")) {
					            String header = conn.getHeaderField("Content-Length");
					            boolean noLength = header == null || header.contains("null");
					            // On resume the total adds the bytes already on disk, e.g. a 60 MB
					            // Content-Length with 40 MB stored gives 100 MB; a zero length
					            // counts as unknown.
					            fileSize = noLength ? -1 : (int)Long.parseLong(header);
					            if (fileSize == 0) {
					            	fileSize = -1;
					            } else if (resume) {
					            	fileSize += (int)obbFile.length();
					            }
				                
				                String lastModified = conn.getHeaderField("Last-Modified");
				                // The marker is saved only when both length and Last-Modified are
				                // known, so the next resume has a date to send.
				                if (!noLength && lastModified != null) {
					                FileOutputStream fout = new FileOutputStream(data_path + obb_name + ".resume");
					                fout.write(lastModified.getBytes());
					                fout.close();
				                }
				            }

			                BufferedInputStream fin = new BufferedInputStream(conn.getInputStream());
			                // Append only to a resumed download
			                FileOutputStream fout = new FileOutputStream(obb_path + obb_name, resume);
			                
			                byte[] buf = new byte[MEGABYTE];
			                int len = 0;
			                while((len = fin.read(buf)) > 0) {
			                    fout.write(buf, 0, len);
			                    byteCount += len;
			                }
			                fin.close();
			                fout.close();
			                Log.w("downloadFile", "Download is done! Count: " + byteCount + " Size: " + fileSize);

		                    // The whole file is checked, so a faulty resume ends as corrupt data
		                    // and the file is deleted.
		                    verifyData();
	                        return;

		            	} catch (Exception e) {
		                    downloadError = STR_COULD_NOT_DOWNLOAD;
		                    downloadStatus = StatusEnum.ERROR;
		            	}
		            }
				});
				workerThread.start();
			}
		}
	}
}
