/*
 * Keeps one fingerprint record per file, written as the user name (writeUTF), then the template
 * length as an int, then the template bytes, and read back in the same order. ReadRecords loads
 * every file in a folder and ReadRecordsBK loads only one person's files. Both go through
 * LeerRegistros, which sorts the files by path and skips any it cannot read, so a corrupt file
 * shortens the list instead of failing it.
 */
package com.example.ComponenteHuella;

import com.futronictech.SDKHelper.FtrIdentifyRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Un registro de la base local de huellas: un archivo por registro, con el
 * nombre de usuario y su template.
 */
public class DbRecord {

	private String m_UserName;
	private byte[] m_Template;

	public DbRecord() {
	}

	/** Lee el registro guardado en el archivo. */
	public DbRecord(String szFileName) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(szFileName));
		try {
			m_UserName = in.readUTF();
			// The stored length sizes the array. readFully throws EOFException if the file is
			// shorter, and LeerRegistros then treats the file as unreadable.
			m_Template = new byte[in.readInt()];
			in.readFully(m_Template);
		} finally {
			in.close();
		}
	}

	/**
	 * Both fields must be set. A null name or template throws NullPointerException after the file
	 * has already been created or truncated.
	 */
	public void Save(String szFileName) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(szFileName));
		try {
			out.writeUTF(m_UserName);
			out.writeInt(m_Template.length);
			out.write(m_Template);
		} finally {
			out.close();
		}
	}

	/** Todos los registros de la carpeta. */
	public static Vector<DbRecord> ReadRecords(String szDbDir) {
		return LeerRegistros(new File(szDbDir).listFiles());
	}

	/** Los registros de una persona: el archivo id y los archivos id_0, id_1, ... */
	public static Vector<DbRecord> ReadRecordsBK(String szDbDir, final String szUserName) {
		return LeerRegistros(new File(szDbDir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// For id 12, the names 12, 12_0 and 12_7 match, while 123 and 12_x do not.
				return name.equals(szUserName)
						|| (name.startsWith(szUserName + "_") && name.substring(szUserName.length() + 1).matches("\\d+"));
			}
		}));
	}

	private static Vector<DbRecord> LeerRegistros(File[] archivos) {
		Vector<DbRecord> Users = new Vector<DbRecord>();
		// listFiles returns null when the folder is missing or unreadable, which gives an empty
		// list.
		if (archivos == null)
			return Users;
		// Files sort lexicographically by path, so 12 comes before 12_0, and 12_10 comes before
		// 12_2.
		Arrays.sort(archivos);
		for (File archivo : archivos) {
			try {
				Users.add(new DbRecord(archivo.getAbsolutePath()));
			} catch (IOException e) {
				Escribir.Log("Registro de huella ilegible: " + archivo.getName());
			}
		}
		return Users;
	}

	public String getUserName() {
		return m_UserName;
	}

	public void setUserName(String userName) {
		m_UserName = userName;
	}

	public byte[] getTemplate() {
		return m_Template;
	}

	public void setTemplate(byte[] template) {
		m_Template = template;
	}

	public FtrIdentifyRecord getFtrIdentifyRecord() {
		FtrIdentifyRecord record = new FtrIdentifyRecord();
		// The record shares this template array rather than a copy.
		record.m_Template = m_Template;
		return record;
	}
}
