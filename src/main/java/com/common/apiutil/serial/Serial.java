/*
 * Opens a serial device through the native serial-util library and exposes it as a pair of Java
 * streams. The constructor checks that the path exists, asks native open for a FileDescriptor set
 * up with the given baud rate and flags, and wraps that one descriptor in both an input and an
 * output stream. closeStream closes the two streams, while the native close is a separate call.
 */
package com.common.apiutil.serial;

import com.common.apiutil.DeviceAlreadyOpenException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Serial {
	static {
		// Loaded when the class is initialized, so a missing library fails with
		// UnsatisfiedLinkError before any constructor runs.
		System.loadLibrary("serial-util");
	}
	
	/**
	 * Shared by both streams, so reads and writes go to the same open device.
	 */
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	

	public Serial(String path, int baudrate, int flags) throws FileNotFoundException, SecurityException, IOException, DeviceAlreadyOpenException {
	
		File device = new File(path);
		if (!device.exists()) {
			throw new FileNotFoundException(); 
		}
		
		mFd = open(path, baudrate, flags);
		// Native open signals failure by returning null rather than throwing.
		if (mFd == null) {
			throw new IOException();
		}
		
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}
	
	public InputStream getInputStream() {
		return mFileInputStream;
	}
	
	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}
	
	public void closeStream() {
		if (mFileOutputStream != null) {
			try {
				mFileOutputStream.close();
				// Nulled only after a successful close, so a failed close keeps the reference for
				// a later retry.
				mFileOutputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (mFileInputStream != null) {
			try {
				mFileInputStream.close();
				mFileInputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private static native FileDescriptor open(String path, int baudrate, int flags);
	public native void close();
}
