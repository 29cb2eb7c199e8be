package com.ixtevik.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 支付订单的存储，记录格式与 com.tordedex.tv.sdk.utils.RmsAdapter 相同（UTF 键，UTF 值）。
 * The store has a name of its own: IxteVikClient.getUnfinshOrders wipes it, so it never holds the
 * TV SDK's user id.
 */
class RmsAdapter {

	private static RmsAdapter rms = new RmsAdapter("IxteVikPayOrders");
	private String dbName;

	private RmsAdapter(String dbName) {
		this.dbName = dbName;
	}

	public static RmsAdapter getInstance() {
		return rms;
	}

	/**
	 * Writes the key and the value as two UTF strings into the record at recID. An existing,
	 * non-empty record there is replaced and any other is added, so repeated puts leave one
	 * record.
	 */
	public void put(String key, String data, int recID) {
		RecordStore db = RecordStore.openRecordStore(dbName, true);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(key);
			dos.writeUTF(data);
			byte[] src = bos.toByteArray();
			byte[] old = db.getRecord(recID);
			// An empty record counts as absent, as in the TV SDK's adapter.
			if (old != null && old.length != 0) {
				db.setRecord(recID, src, 0, src.length);
			} else {
				db.addRecord(src, 0, src.length, recID);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after an IOException too, so the store is closed on every path.
		db.closeRecordStore();
	}

	/**
	 * @return 失败返回null，否则返回存储的字符串
	 */
	public String getString(String key, int recID) {
		RecordStore db = RecordStore.openRecordStore(dbName, true);
		String data = null;
		try {
			if (db.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(db.getRecord(recID)));
				dis.readUTF();
				data = dis.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.closeRecordStore();
		return data;
	}

	public void removeAll() {
		// Drops the whole store; the next open creates it again with no records, so getString
		// returns null.
		RecordStore.deleteRecordStore(dbName);
	}
}
