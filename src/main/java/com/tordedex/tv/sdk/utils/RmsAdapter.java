/*
 * Stores keyed values in numbered records of a RecordStore, each record holding the key as a UTF
 * string followed by a string, an int, or a length-prefixed byte array. Every public read or write
 * opens the store, does its work and closes it again, with stateOpen keeping openDb and closeDb
 * from repeating an open or a close. Readers pick the record by ID alone and read past the stored
 * key, so the key argument is only remembered in searchKey, which matches later compares against a
 * record's key. getInstance returns a shared instance over one fixed store name, and the public
 * constructor allows others.
 */
package com.tordedex.tv.sdk.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * RMS适配器，提供统一的针对RMS保存数据的接口
 */
public class RmsAdapter {

    /**
     * Handle from the last successful open; it stays set after closeDB, so the null checks below
     * fire only when no open has ever succeeded.
     */
    private RecordStore db;
    private String dbName;
    /**
     * Key of the most recent put or get call, read by matches; null until one of them runs.
     */
    private String searchKey = null;
    private static RmsAdapter rms = new RmsAdapter("HolylbadeTvSdkUserInfo");
    /**
     * True between a successful openDB and the next successful closeDB.
     */
    private boolean stateOpen = false;

    public static RmsAdapter getInstance() {
        return rms;
    }

    public RmsAdapter(String dbName) {
        this.dbName = dbName;
    }

    private void openDb() {
        // Opens only when a name is set and the store is not already open, so a second call before
        // closeDb does nothing.
        if (dbName != null && !stateOpen)
            openDB();
    }
    private void closeDb() {
        if(stateOpen)   closeDB();
    }

    /**
     * 初始化rms
     */
    public void openDB() {
        // If opening throws, the error is printed, stateOpen stays false and db keeps whatever it
        // held before.
        try {
            db = RecordStore.openRecordStore(dbName, true);
            stateOpen = true;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 关闭rms
     */
    public void closeDB() {
        // Errors are swallowed; if closing throws, stateOpen stays true and the next openDb skips
        // reopening.
        try {
            db.closeRecordStore();
            stateOpen = false;
        } catch (Exception e) {

        }
    }
    /**
     * 获取记录数
     *
     * @return 记录数，失败返回-1
     */
    public int getNumRecords() {
        openDb();
        // -1 remains when db is null or the store call throws.
        int num = -1;
        try {
            num = db.getNumRecords();
        } catch (Exception e) {
        }
        closeDb();
        return num;
    }

    /**
     * 获取已使用字节数
     *
     * @return 已使用字节数，失败返回-1
     */
    public int getUsedSize() {
        openDb();
        int size = -1;
        try {
            size = db.getSize();
        } catch (Exception e) {
        }
        closeDb();
        return size;
    }
    /**
     * 获取可用字节数（不支持）
     *
     * @return 始终返回-1
     */
    public int getSizeAvailable() {
        openDb();
        int size = -1;
        closeDb();
        return size;
    }

    /**
     * 获取数据库文件名
     *
     * @return 文件名
     */
    public String getDbName() {
        String DbName = null;
        // db is read without openDb, so this reports the store from the last open; before any open
        // the null dereference is caught and null is returned.
        try {
            DbName = db.getName();
        } catch (Exception e) {

        }
        return DbName;
    }

    /**
     * 获取数据库所有文件名
     *
     * @return 所有文件名
     */
    public static String[] getAllDbNames() {

        return RecordStore.listRecordStores();


    }

    /**
     * 删除数据库
     *
     * @param dbName 文件名
     */
    public static void deleteDB(String dbName) {
        try {
            RecordStore.deleteRecordStore(dbName);
        } catch (Exception e) {

        }
    }

    /**
     * 保存数据
     *
     * @param key  键值
     * @param data 数据
     * @param recID 记录ID
     */
    public void put(String key, String data, int recID) {
        // openDb runs before the null check, so a store that was never opened surfaces as the
        // NullPointerException below.
        openDb();
        searchKey = key;
        if (data == null || db == null) {
            throw new NullPointerException();
        }

        try {
            // Layout is writeUTF(key) then writeUTF(data); key "a" and data "bc" give 2+1 bytes
            // then 2+2 bytes, 7 in all.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(key);
            dos.writeUTF(data);
            byte[] src = bos.toByteArray();

            boolean exist = false;
            // A record counts as present only when getRecord returns a non-empty array; an
            // exception from this lookup jumps to the catch and nothing is written.
            if (db.getRecord(recID) != null && db.getRecord(recID).length != 0) {
                exist=true;
            }

            if (exist) {
                db.getName();
                db.setRecord(recID, src, 0,
                        src.length);
            } else {
                // New records take the caller's recID through this four-argument addRecord.
                db.addRecord(src, 0, src.length,recID);
            }
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDb();
    }

    /**
     * @param key  键值
     * @param data 数据
     * @throws NullPointerException
     */
    public void put(String key, byte[] data,int recID) {
        openDb();
        searchKey = key;
        if (data == null || db == null) {
            throw new NullPointerException();
        }

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(key);
            // Layout is key, a 4-byte length, then the bytes, so readers can size their buffer;
            // key "k" with 3 bytes gives 3+4+3 = 10 bytes.
            dos.writeInt(data.length);
            dos.write(data, 0, data.length);
            byte[] src = bos.toByteArray();

            boolean exist = false;
            if (db.getRecord(recID) != null && db.getRecord(recID).length != 0) {
                exist=true;
            }

            if (exist) {
                db.getName();
                db.setRecord(recID, src, 0,
                        src.length);
            } else {
                db.addRecord(src, 0, src.length,recID);
            }
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDb();
    }

    /**
     * @param key  键值
     * @param data 数据
     * @throws NullPointerException
     */
    public void put(String key, int data,int recID) {
        openDb();
        searchKey = key;
        if (db == null) {
            throw new NullPointerException();
        }


        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(key);
            // Layout is key then a 4-byte big-endian int; key "a" with value 5 gives 3+4 = 7
            // bytes.
            dos.writeInt(data);
            byte[] src = bos.toByteArray();

            boolean exist = false;
            if (db.getRecord(recID) != null && db.getRecord(recID).length != 0) {
                exist=true;
            }

            if (exist) {
                db.getName();
                db.setRecord(recID, src, 0,
                        src.length);
            } else {
                db.addRecord(src, 0, src.length,recID);
            }
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDb();
    }

    /**
     * @param key 键值
     * @return 失败返回null，否则返回存储的字符串
     * @throws NullPointerException
     */
    public String getString(String key,int recID) {
        openDb();
        searchKey = key;
        if (db == null) {
            throw new NullPointerException();
        }
        String data = null;

        try {
            // Any non-empty store lets the read go ahead; the stored key is read and dropped, not
            // compared with key.
            if (db.getNumRecords() > 0) {// 记录存在
                byte[] src = db.getRecord(recID);
                ByteArrayInputStream bis = new ByteArrayInputStream(src);
                DataInputStream dos = new DataInputStream(bis);
                dos.readUTF();
                // Expects the string layout; on any read error the trace is printed and null is
                // returned.
                data = dos.readUTF();
                dos.close();
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        closeDb();
        return data;
    }

    /**
     * @param key 键值
     * @return 失败返回null，否则返回存储的数组
     * @throws NullPointerException
     */
    public byte[] getByteArray(String key,int recID) {
        openDb();
        searchKey = key;
        if (db == null) {
            throw new NullPointerException();
        }
        byte[] data = null;
        try {
            if (db.getNumRecords() > 0) {// 记录存在
                // data first holds the raw record; if parsing then throws, null is returned.
                data = db.getRecord(recID);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dos = new DataInputStream(bis);
                dos.readUTF();
                int lenth = dos.readInt();// 读出数据长度
                // A negative or corrupt length makes this throw.
                data = new byte[lenth];
                int readlen = 0;
                int readnow = 0;
                // Loops until the buffer is full or the stream ends; if the stored length is 8 but
                // only 5 bytes follow, the last 3 bytes of data stay zero.
                while (readnow < data.length) {// 未读完
                    readlen = dos.read(data, readnow, data.length - readnow);
                    if (readlen != -1) {
                        readnow += readlen;
                    } else {//没了
                        break;
                    }
                }
                dos.close();
            }
        }  catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        closeDb();
        return data;
    }
    /**
     * @param key 键值
     * @param offset 从第几个字节开始读
     * @param lenth   读几个字节
     * @return 失败返回null，否则返回存储的数组
     * @throws NullPointerException
     */
    public byte[] getByteArray(String key,int offset,int lenth,int recID) {
        openDb();
        searchKey = key;
        if (db == null) {
            throw new NullPointerException();
        }
        byte[] data = null;
        try {
            if (db.getNumRecords() > 0) {// 记录存在
                data = db.getRecord(recID);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dos = new DataInputStream(bis);
                dos.readUTF();
                dos.readInt();// 读出数据长度

                // Skips offset payload bytes and ignores the stored length, reading up to lenth
                // bytes from there; with 10 stored bytes, offset 8 and lenth 4, two bytes are
                // copied and the last two stay zero, and a negative lenth throws so null is
                // returned.
                dos.skip(offset);
                data = new byte[lenth];
                int readlen = 0;
                int readnow = 0;
                while (readnow < data.length) {// 未读完
                    readlen = dos.read(data, readnow, data.length - readnow);
                    if (readlen != -1) {
                        readnow += readlen;
                    } else {//没了
                        break;
                    }
                }
                dos.close();
            }
        }  catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        closeDb();
        return data;
    }

    /**
     * @param key          键值
     * @param defaultvalue 默认值
     * @return 失败返回默认值，否则返回存储的整数
     * @throws NullPointerException
     */
    public int getDefaultInt(String key, int defaultvalue,int recID) {
        openDb();
        searchKey = key;
        if (db == null) {
            throw new NullPointerException();
        }
        // defaultvalue is kept when the store is empty or any read fails before readInt returns.
        int data = defaultvalue;

        try {
            if (db.getNumRecords() > 0) {// 记录存在
                byte[] src = db.getRecord(recID);
                ByteArrayInputStream bis = new ByteArrayInputStream(src);
                DataInputStream dos = new DataInputStream(bis);
                dos.readUTF();
                data = dos.readInt();
                dos.close();
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        closeDb();
        return data;
    }

    /**
     * @param key 键值
     * @return 失败返回0，否则返回存储的整数
     * @throws NullPointerException
     */
    public int getInt(String key,int recID) {
        return getDefaultInt(key, 0,recID);
    }



    /**
     * @param recID 要删除的记录ID
     * @throws NullPointerException
     */
    public void remove(int recID) {
        openDb();
        if (db == null) {
            throw new NullPointerException();
        }

        try {
            // Deletion is tried only when the store holds at least one record; an error for the
            // given recID is printed and ignored.
            if (db.getNumRecords() > 0)// 记录存在
            {
                db.deleteRecord(recID);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        closeDb();
    }

    /**
     * @throws NullPointerException
     */
    public void removeAll() {
        openDb();
        if (db == null) {
            throw new NullPointerException();
        }

        try{
            // Deletes the whole store named dbName, every record included, while this instance
            // still holds it open; closeDb then closes that handle.
            RecordStore.deleteRecordStore(dbName);
        }catch (Exception e) {
            e.printStackTrace();
        }
        closeDb();
    }



    public boolean matches(byte[] src) {
        // With no put or get call yet, searchKey is null and every record fails to match.
        if(searchKey != null){
            try{
                ByteArrayInputStream bis = new ByteArrayInputStream(src);
                DataInputStream dos = new DataInputStream(bis);
                // Only the leading key string is compared; a record that cannot be parsed is
                // printed to stderr and counts as no match.
                String datakey = dos.readUTF();
                boolean re= searchKey.equals(datakey);
                dos.close();
                return re;
            }
            catch (Exception e) {
                System.err.println(e);
            }
        }
        return false;

    }
}
