/*
 * Keeps numbered byte records as files in a private app directory named from the store name, one
 * file "r<id>" per record. Beside them, a "config" file holds the last-modified time, the record
 * count and each record's size. openRecordStore builds an instance and loads that config, and the
 * record methods then read and write the record files while updating the in-memory count and size
 * list. closeRecordStore writes the count and sizes back to config. Record ids run from 1 to the
 * record count, and size entry id-1 belongs to record id; deleteRecord renumbers later files to
 * keep ids contiguous.
 */
package com.tordedex.tv.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

class RecordStore { 
	private RecordStore() {} 
	 
	private String recordName = ""; 
	private File mFile = null; 
	private int curId; 
	/**
	 * Byte length of each record, in id order: element 0 belongs to record 1.
	 */
	private Vector<Integer> size = new Vector<Integer>();
	private int recordNum = 0;//available num of records. 
	private long lastModifiedTime = 0l;
	public String getName(){
		return recordName;
		
	}

	public static void deleteRecordStore(String recordName) { 
	
		// Deletes every file in the store folder first, since a folder can only be removed once it
		// is empty.
		File f = NetHander.activity.getDir("rms_" + recordName, Context.MODE_PRIVATE); 
		 if(f.exists()) { 
			 String[] ss = f.list(); 
			 for (int i=0; i<ss.length; i++) {
			    
				 File file = new File(f, ss[i]); 
				 file.delete(); 
			 } 
			 f.delete(); 
			 } 
	}
	
	public int getNextRecordID(){
		// Wraps around the record count: with curId 2 and three records the next id is 0.
		return ((this.curId + 1)%recordNum);

	}
	public int getNumRecords(){
		return recordNum;

	}
	public void closeRecordStore(){
		File config = new File(mFile, "config"); 

		 try { 
          // Only an existing config is rewritten, replacing its whole content with the time, the
          // count and one int per size entry, in the order openRecordStore reads them.
          if(config.exists()){ 
			  FileOutputStream fos = new FileOutputStream(config);
			  //将相关信息集中写入配置文件中
			  ByteArrayOutputStream baos= new ByteArrayOutputStream();
	          DataOutputStream dos = new DataOutputStream(baos);
	          //写入lastModifiedTime
	          dos.writeLong(lastModifiedTime);
	          //写入recordNum
	          dos.writeInt(recordNum);
	          //写入size
	          for(int i=0; i<size.size(); i++){
	        	  dos.writeInt(size.elementAt(i).intValue());
	          }
	          try { fos.write(baos.toByteArray()); } finally { fos.close(); }
	          baos.close(); 
        }  
		 } catch (IOException e) { e.printStackTrace(); } 
		
	}
	
	public void deleteRecord(int recordId){
		  File file = new File(mFile, "r" + Integer.toString(recordId)); 

		  file.delete(); 
		  
		  // Shifts every later file down one id: deleting record 2 of 4 renames r3 to r2 and r4 to
		  // r3, leaving ids 1 to 3.
		  for(int i=recordId+1; i<=recordNum; i++) { 
			  File srcFile = new File(mFile, "r" + Integer.toString(i)); 
			  file = new File(mFile, "r" + Integer.toString(i-1)); 
			  srcFile.renameTo(file); 
			  } 
		  // size entries are indexed by recordId - 1
		  if(recordId>=1 && recordId<=size.size()) {
			  size.remove(recordId - 1); 
		  }
		  lastModifiedTime = System.currentTimeMillis();
		  recordNum--; 
	  
	}

	/**
	 * The caller chooses the file id i; recordNum is incremented and the size appended only when
	 * the write succeeds.
	 */
	public int addRecord(byte[] data, int offset, int numBytes,int i) {
		if(offset<0||offset>data.length||numBytes<0||numBytes>data.length){ 
	    	  throw new IndexOutOfBoundsException();
		}
		File file = new File(mFile, "r" + Integer.toString(i)); 
				
	      
	      try { 
	         file.createNewFile(); 
	         FileOutputStream fos = new FileOutputStream(file); 
	         try { fos.write(data, offset, numBytes); } finally { fos.close(); }
	         size.add(numBytes); 
	         recordNum++; 
	         lastModifiedTime = System.currentTimeMillis();
          } catch(IOException ioe) { 
              Log.e("addRecord", ioe.toString());
              } 
		// Returns the new record count, or the unchanged count when the write failed and was only
		// logged.
		return recordNum;
		
	}

	public byte[] getRecord(int i) {
		byte[] b = null; 
		
		File file = new File(mFile, "r" + Integer.toString(i)); 
		 
		 if(file.exists()) { 
		 
			 try { 
			
				 FileInputStream fis = new FileInputStream(file); 
				 // The whole file is read into an array sized by available(); a missing file
				 // leaves the result null.
				 b = new byte[fis.available()]; 
				 fis.read(b); 
				 fis.close(); 
				 
				 } catch(FileNotFoundException e) { 
					 Log.e("getRecord", e.toString());
					 
					 } catch(IOException e) { 
						 Log.e("getRecord", e.toString());
						 
						 } 
		 } 
		return b;
		
	}
	 
	  public int getRecord(int i, byte[] b, int offset) { 
		int ret = 0;
		  // Ids outside 1 to the record count, like a missing file, return 0 bytes read.
		  if(i<1||i>recordNum) {
		  
			  return ret; 
			  
			  } 
		  
		  File file  = new File(mFile, "r" + Integer.toString(i)); 
		  
		  if(file.exists()) { 
			  
			  try { 
				  
				  FileInputStream fis = new FileInputStream(file); 
				  // A single read of at most b.length - offset bytes, so the return value is how
				  // many actually arrived.
				  ret = fis.read(b, offset, b.length - offset); 
				  fis.close(); 
				  } 
			  catch(FileNotFoundException e) { 
				  Log.e("getRecord", e.toString()); 
				  } 
			  catch(IOException e) { 
				  Log.e("getRecord", e.toString());
				  } 
			  } 
		  return ret; 
	  }
	  
	  /**
	   * Returns 0 for an id with no size entry rather than failing.
	   */
	  public int getRecordSize(int i) { 
		  int ret = 0; 
		  int sz = size.size(); 
		  if(i>=1 && i<=sz) { 
			  ret = size.elementAt(i-1); 
			  } 
		  return ret; 
		  }
	  
	  public int getSize(){
		  if(size==null) {
			  throw new NullPointerException();
		  }

		  int ret = 0;
		  
		  int sz = size.size();
		  
		  for(int i=0; i<sz; i++) {
			  
			  ret += size.elementAt(i);
			  
		  }

		  return ret;
		  
	  }
	  
	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) { 

		  if(offset<0||offset>newData.length||numBytes<0||numBytes>newData.length) {
			  
			 throw new IndexOutOfBoundsException();
			 
		  }
		  
		  File file = new File(mFile, "r" + Integer.toString(recordId)); 
		  
		 try {
			 if(!file.exists()){ 
				 // This exception is caught by the IOException handler below, so a missing record
				 // reaches the caller only as a printed stack trace.
				 throw new FileNotFoundException(); 
				 }
			 FileOutputStream fos = new FileOutputStream(file); 
			 try { fos.write(newData, offset, numBytes); } finally { fos.close(); }
			 Log.d("sys", "numBytes:" + numBytes+"|"+recordId);
			 // The size entry is updated only for ids that have one; the file itself must already
			 // exist or nothing is written.
			 if (recordId > 0 && recordId <= size.size()) {
				 size.set(recordId - 1, numBytes);
			   } 
			 lastModifiedTime = System.currentTimeMillis(); 
			} catch (IOException e) {
				e.printStackTrace();
			} 
			 
		  }

	public static RecordStore openRecordStore(String recordName, boolean createFlag) {
		RecordStore record = new RecordStore();
		record.mFile = NetHander.activity.getDir("rms_" + recordName, Context.MODE_PRIVATE);
		// An empty folder means the store was never created: getDir makes the folder on demand, so
		// its existence alone proves nothing.
		if(record.mFile.list().length==0){ //还没有被创建过
			if (createFlag) {
			    FileOutputStream fos;
			    //创建配置文件
			    File config = new File(record.mFile, "config");
			    record.recordName = recordName;
	        	record.recordNum = 0;
				// A new store starts with curId -1, while a reopened one starts at 0.
				record.curId = -1;
				record.lastModifiedTime = System.currentTimeMillis();
		        
		    try{
			    config.createNewFile();
		          
			    fos = new FileOutputStream(config);
			    //将相关信息集中写入配置文件中
			    ByteArrayOutputStream baos= new ByteArrayOutputStream();
		        DataOutputStream dos = new DataOutputStream(baos);
		        //写入lastModifiedTime
		        dos.writeLong(record.lastModifiedTime);
		        //写入recordNum
		        dos.writeInt(record.recordNum);
		        //写入size
		        dos.writeInt(0);
		        try { fos.write(baos.toByteArray()); } finally { fos.close(); }
		            baos.close();
		      } catch (IOException e) {
			      e.printStackTrace();
		      }    
          }
          else {//RecordStore不存在，且无权创建
		        
		    	// Without createFlag the just-created empty folder is removed again and the caller
		    	// gets a NullPointerException instead of a store.
		    	record.mFile.delete();
		        Log.w("openRecordStore", "the RecordStore named" + recordName + "doesn't exist");
		        throw new NullPointerException();
          }
			
		} else {
			
			record.recordName = recordName; 
			record.curId = 0;

			// 设定recordNum 和　size数组
			File config = new File(record.mFile, "config");
			FileInputStream fis = null;

			if (config.exists()) {
				try {

					fis = new FileInputStream(config);
					byte[] b = new byte[fis.available()];
					fis.read(b);
					fis.close();

					// 读入相关的信息
					ByteArrayInputStream bais = new ByteArrayInputStream(b);
					DataInputStream dis = new DataInputStream(bais);
					// 读入lastModifiedTime
					record.lastModifiedTime = dis.readLong();
					// 读入recordNum
					record.recordNum = dis.readInt();
					// 读入size
					for (int i = 0; i < record.recordNum; i++) {
						int k = dis.readInt();
						record.size.addElement(k);
						
					}

					bais.close();

				} catch (FileNotFoundException e) {
					Log.e("OpenRecordStore", e.toString());

				}

				catch (IOException e) {
					Log.e("OpenRecordStore", e.toString());

				}

			}

		}

		return record;
		
 }

	public static String[] listRecordStores() {
		// getDir would create the folder it names, so the stores' "app_rms_" folders are listed
		// from the data directory instead.
		Vector<String> names = new Vector<String>();
		File[] dirs = new File(NetHander.activity.getApplicationInfo().dataDir).listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			String[] ss = dirs[i].list();
			if (dirs[i].getName().startsWith("app_rms_") && ss != null && ss.length > 0) {
				names.add(dirs[i].getName().substring("app_rms_".length()));
			}
		}
		// Returns null rather than an empty array when no store folder holds any file.
		return names.isEmpty() ? null : names.toArray(new String[names.size()]);
		
	}}
