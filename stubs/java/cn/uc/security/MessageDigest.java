/*
 * A stand-in for the outside m9 codec that the app (BusinessUtil, PackageUtil, StatService) and the
 * stand-in server (stubs/server) use; the real library cannot be had. It is this project's own keyed,
 * reversible transform, not a published algorithm:
 *   frame  = 8 header bytes + payload XOR key stream + 2 trailer bytes
 *   header = 'm' '9' type 1 seed(4 bytes, big endian; a hash of the payload)
 *   stream = xorshift32 started from the key words and the seed
 *   trailer= Fletcher-16 sum of the plain payload, XOR the next two stream bytes
 */
package cn.uc.security;

public class MessageDigest {

	private static final int HEADER = 8;
	private static final int TRAILER = 2;

	public static byte[] m9Encode(int type, byte[] data, int[] key) {
		int n = data.length;
		byte[] out = new byte[HEADER + n + TRAILER];
		int seed = 0x811C9DC5;
		for (byte b : data) {
			seed = (seed ^ (b & 0xff)) * 0x01000193;
		}
		out[0] = 'm';
		out[1] = '9';
		out[2] = (byte) type;
		out[3] = 1;
		for (int i = 0; i < 4; i++) {
			out[4 + i] = (byte) (seed >>> (24 - 8 * i));
		}
		int[] state = { start(key, seed) };
		for (int i = 0; i < n; i++) {
			out[HEADER + i] = (byte) (data[i] ^ next(state));
		}
		int sum = fletcher(data, 0, n);
		out[HEADER + n] = (byte) ((sum >>> 8) ^ next(state));
		out[HEADER + n + 1] = (byte) (sum ^ next(state));
		return out;
	}

	/**
	 * Decodes data in place: afterwards the payload stands at data[8 .. length-2). Returns false when
	 * data is no m9 frame or its trailer does not match (the bytes are then left partly decoded).
	 */
	public static boolean m9Decode(byte[] data, int[] key) {
		if (data == null || data.length < HEADER + TRAILER || data[0] != 'm' || data[1] != '9') {
			return false;
		}
		int seed = 0;
		for (int i = 0; i < 4; i++) {
			seed = (seed << 8) | (data[4 + i] & 0xff);
		}
		int end = data.length - TRAILER;
		int[] state = { start(key, seed) };
		for (int i = HEADER; i < end; i++) {
			data[i] = (byte) (data[i] ^ next(state));
		}
		int sum = fletcher(data, HEADER, end);
		int hi = (data[end] ^ next(state)) & 0xff;
		int lo = (data[end + 1] ^ next(state)) & 0xff;
		return ((hi << 8) | lo) == sum;
	}

	private static int start(int[] key, int seed) {
		int h = 0x6D39A5C3 ^ seed;
		if (key != null) {
			for (int k : key) {
				h = Integer.rotateLeft((h ^ k) * 0x01000193, 13) + 0x9E3779B9;
			}
		}
		return h == 0 ? 0x2545F491 : h;
	}

	private static int next(int[] state) {
		int x = state[0];
		x ^= x << 13;
		x ^= x >>> 17;
		x ^= x << 5;
		state[0] = x;
		return (x >>> 24) & 0xff;
	}

	private static int fletcher(byte[] data, int from, int to) {
		int a = 0, b = 0;
		for (int i = from; i < to; i++) {
			a = (a + (data[i] & 0xff)) % 255;
			b = (b + a) % 255;
		}
		return (b << 8) | a;
	}
}
