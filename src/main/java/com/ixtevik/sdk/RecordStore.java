/*
 * Stores byte records as files in an app-private directory named "rms_" plus the store name. A
 * "config" file holds the last-modified time, the record count and one int size per record.
 * openRecordStore loads it, or creates it with a zero count when allowed. The other methods change
 * the in-memory count and sizes, and only closeRecordStore writes them back. Each record is a file
 * "r" plus its id; ids are 1-based, and the size for id n sits at list index n-1.
 */
package com.ixtevik.sdk;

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
	
	
	public String getName() {
		return this.recordName;
	}
	
	private String recordName = "";
	private File     mFile    = null;
	/**
	 * Byte length per record, indexed by id minus one.
	 */
	private Vector<Integer> size = new Vector<Integer>();
	/**
	 * -1 for a new store and 0 for a reopened one; only getNextRecordID reads it.
	 */
	private int curId;
	private int recordNum = 0;
	private long lastModifiedTime;

	private RecordStore(){
		lastModifiedTime = 0;
	}
	/**
	 * Deletes each file first because File.delete removes only empty directories.
	 */
	public static void deleteRecordStore(String name){
		File dir = IxteVikClient.rmsActivity.getDir("rms_"+name,Context.MODE_PRIVATE);
		if(!dir.exists())
			return ;
		String []files = dir.list();
		for(int i = 0; i < files.length; i++){
			File file = new File(dir, files[i]);
			file.delete();
		}
		dir.delete();
	}
	public static RecordStore openRecordStore(String recordName, boolean create) {
		RecordStore r = new RecordStore();
		// Context.getDir creates the directory when missing, so an empty listing means no store
		// exists yet.
		r.mFile = IxteVikClient.rmsActivity.getDir("rms_"+recordName,Context.MODE_PRIVATE);
		String[] list = r.mFile.list();
		if (list.length == 0) {
			if (create) // 不存在记录并且允许创建，则创建
			{
				File f = new File(r.mFile, "config"); // 配置文件
				r.recordName = recordName;
				r.recordNum = 0;
				r.curId = -1;
				r.lastModifiedTime = System.currentTimeMillis();
				try {
					f.createNewFile();
					// 写入配置文件
					FileOutputStream fout = new FileOutputStream(f);
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					DataOutputStream dout = new DataOutputStream(bo);
					dout.writeLong(r.lastModifiedTime);
					dout.writeInt(r.recordNum);
					// An extra zero int follows the count; open reads only as many size ints as
					// the count says, so with zero records it is ignored.
					dout.writeInt(0);
					try { fout.write(bo.toByteArray()); } finally { fout.close(); }
					bo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else // 否则抛异常
			{
				// Removes the directory getDir just created and throws, so callers that pass false
				// must catch NullPointerException.
				r.mFile.delete(); // 删除空目录
				Log.w("openRecordStore", "the RecordStore named" + recordName
						+ "doesn't exist");
				throw new NullPointerException();
			}
		} else // 不为空，打开原先的记录
		{
			r.recordName = recordName;
			r.curId = 0;
			File conf = new File(r.mFile, "config");
			// If other files exist but config does not, the store opens with zero records and no
			// sizes.
			if (conf.exists()) {
				try {
					FileInputStream fin = new FileInputStream(conf);
					byte[] data = new byte[fin.available()];
					fin.read(data);
					fin.close();
					ByteArrayInputStream bi = new ByteArrayInputStream(data);
					DataInputStream din = new DataInputStream(bi);
					r.lastModifiedTime = din.readLong();
					r.recordNum = din.readInt();
					// Sizes are read in file order, giving the list its id-minus-one indexing.
					for (int i = 0; i < r.recordNum; i++) {
						int s = din.readInt();
						r.size.addElement(s);
					}
					bi.close();
				} catch (FileNotFoundException e) {
					Log.e("OpenRecordStore", e.toString());
				} catch (IOException e) {
					Log.e("OpenRecordStore", e.toString());
				}

			}
		}
		return r;
	}

	public int getNextRecordID() {
		// With curId -1 and three records this gives 0; with curId 0 it gives 1.
		return (curId + 1) % recordNum;
	}

	public int getNumRecords() {
		return recordNum;
	}
	public void closeRecordStore() {
		// Rewrites config only if it exists, storing the time, the count and each size in list
		// order.
		File f = new File(mFile, "config"); // 配置文件
		try {
			if (f.exists()) {
				FileOutputStream fout = new FileOutputStream(f);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bo);
				dout.writeLong(lastModifiedTime);
				dout.writeInt(recordNum);
				// 写入各记录大小
				for (int i = 0; i < size.size(); i++)
					dout.writeInt(size.elementAt(i));
				try { fout.write(bo.toByteArray()); } finally { fout.close(); }
				bo.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Later files move down one number to keep ids contiguous: with records 1 to 3, deleting 2
	 * renames r3 to r2. The count drops even if no size entry matched.
	 */
	public void deleteRecord(int recordID) {
		File f = new File(mFile, "r" + Integer.toString(recordID));
		f.delete();
		File rename = null;
		for (int i = recordID + 1; i <= recordNum; i++) {
			rename = new File(mFile, "r" + Integer.toString(i - 1));
			f = new File(mFile, "r" + Integer.toString(i));
			f.renameTo(rename); // 重命名
		}
		// 删除该记录的大小
		if (recordID >= 1 && recordID <= size.size())
			size.remove(recordID - 1);
		lastModifiedTime = System.currentTimeMillis();
		recordNum--;
	}

	/**
	 * The file is named by the caller's id, but the size is appended. Sizes stay aligned with ids
	 * only when ids are added as 1, 2, 3 and so on. The count grows only when the write succeeds.
	 */
	public int addRecord(byte[] data, int offset, int numBytes,int id) {
		if (offset < 0 || offset > data.length || numBytes < 0
				|| numBytes > data.length)
			throw new IndexOutOfBoundsException();
		File f = new File(mFile, "r" + Integer.toString(id));
		try {
			// An existing file with this id is overwritten.
			f.createNewFile();
			FileOutputStream fout = new FileOutputStream(f);
			try { fout.write(data, offset, numBytes); } finally { fout.close(); }
			// 更新记录大小
			size.add(numBytes);
			recordNum++;
			lastModifiedTime = System.currentTimeMillis();
		} catch (IOException e) {
			Log.e("addRecord", e.toString());
		}
		// Returns the record count, not the id passed in.
		return recordNum;
	}

	/**
	 * No range check; returns null when the file is absent.
	 */
	public byte[] getRecord(int i) {
		byte[] result = null;
		File f = new File(mFile, "r" + Integer.toString(i));
		if (f.exists())
			try {
				FileInputStream fin = new FileInputStream(f);
				result = new byte[fin.available()];
				fin.read(result);
				fin.close();
			} catch (FileNotFoundException e) {
				Log.e("getRecord", e.toString());
			} catch (IOException e) {
				Log.e("getRecord", e.toString());
			}
		return result;
	}
	/**
	 * Ids outside 1..recordNum or a missing file give 0. A single read fills at most b.length-off
	 * bytes, and an empty file yields -1.
	 */
	public int getRecord(int id, byte[] b, int off) {
		int length = 0;
		if (id < 1 || id > recordNum) // 记录ID超出范围
			return length;
		File f = new File(mFile, "r" + Integer.toString(id));
		if (f.exists())
			try {
				FileInputStream fin = new FileInputStream(f);
				length = fin.read(b, off, b.length-off);
				fin.close();
			} catch (FileNotFoundException e) {
				Log.e("getRecord", e.toString());
			} catch (IOException e) {
				Log.e("getRecord", e.toString());
			}
		return length;
	}

	/**
	 * Answers from the size list rather than the file, giving 0 out of range.
	 */
	public int getRecordSize(int id) {
		int s = size.size();
		if (id < 1 || id > s) // 记录ID超出范围
			return 0;
		return size.elementAt(id - 1);
	}

	/**
	 * Sums the recorded sizes, not the files' lengths.
	 */
	public int getSize() {
		if (size == null)
			throw new NullPointerException();
		int result = 0;
		int s = size.size();
		for (int i = 0; i < s; i++) {
			result += size.elementAt(i);
		}
		return result;
	}

	/**
	 * Only an existing file is overwritten; a missing one raises FileNotFoundException, which is
	 * caught and printed, so nothing changes. Vector.set throws if recordID-1 is past the size
	 * list.
	 */
	public void setRecord(int recordID, byte[] data, int offset, int numBytes) {
		if (offset < 0 || offset > data.length || numBytes < 0
				|| numBytes > data.length)
			throw new IndexOutOfBoundsException();
		File f = new File(mFile, "r" + Integer.toString(recordID));
		try {
			if (!f.exists()) // 不存在记录
				throw new FileNotFoundException();
			FileOutputStream fout = new FileOutputStream(f);
			try { fout.write(data, offset, numBytes); } finally { fout.close(); }
			System.out.println("numBytes:"+numBytes+"|"+recordID);
			if (recordID > 0) // 更新记录的大小
				size.set(recordID - 1, numBytes);
			lastModifiedTime = System.currentTimeMillis();
			
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always returns null.
	 */
	public static String[] listRecordStores(){
	   return null;
	}

}
