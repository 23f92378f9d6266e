/*
 * Growable byte buffer that collects bytes, one at a time or from arrays, and hands back a copy of
 * the filled part. _length counts the bytes in use and _bufferSize the allocated size; the buffer
 * grows only when an append would not fit.
 */
package com.garmevel.traxxaslink.util;

import java.security.InvalidParameterException;
import java.util.Arrays;

public class ByteBufferArray {

	int _length = 0;
	int _bufferSize;
	byte[] _buffer;

	static final int bufferBlockSize = 16384;

	public ByteBufferArray() {
		_bufferSize = bufferBlockSize;
		_buffer = new byte[_bufferSize];
	}

	public ByteBufferArray(int size) {
		_bufferSize = size;
		_buffer = new byte[_bufferSize];
	}

	public boolean isEmpty() {
		return _length == 0;
	}

	public boolean isFull() {
		return capacityRemaining() == 0;
	}

	public int length() {
		return _length;
	}

	public int capacityRemaining() {
		return _bufferSize - _length;
	}

	public byte[] toByteArray() {
		return Arrays.copyOfRange(_buffer, 0, _length);
	}

	public void clear() {
		_length = 0;
	}

	/**
	 * Requests that would not enlarge the buffer are ignored. The old contents are replayed
	 * through append, and because the new size is larger than the old length, that replay never
	 * triggers another resize.
	 */
	void resizeBuffer(int newSize) {
		if(newSize <= _bufferSize)
			return;

		byte[] old = _buffer;
		int oldLength = _length;

		_bufferSize = newSize;
		_buffer = new byte[_bufferSize];
		_length = 0;

		append(old, oldLength);
	}

	/**
	 * A full buffer grows by one 16384-byte block; only the low 8 bits of value are stored.
	 */
	public void append(int value) {
		if(isFull())
			resizeBuffer(_bufferSize + bufferBlockSize);

		_buffer[_length++] = (byte)(value & 0xFF);
	}

	public void append(byte[] buffer) {
		append(buffer, buffer.length);
	}

	/**
	 * Reads buffer[0..length-1], so length must not exceed buffer.length. Growth is to the exact
	 * size needed: a 4-byte buffer holding 3 bytes grows to 8 when 5 more are appended.
	 */
	public void append(byte[] buffer, int length) {
		if(buffer == null)
			throw new InvalidParameterException();

		if(buffer.length == 0)
			return;

		if(length == 0)
			return;

		if(length < 0)
			throw new IndexOutOfBoundsException();

		if(length > capacityRemaining())
			resizeBuffer(_length + length);

		for(int i = 0; i < length; i++)
			append((int)buffer[i]);
	}

	public int byteAt(int index) {
		if(index < 0 || index >= _length)
			throw new IndexOutOfBoundsException();

		// The byte is returned signed, so a stored 0xFF comes back as -1.
		return (int)_buffer[index];
	}

}
