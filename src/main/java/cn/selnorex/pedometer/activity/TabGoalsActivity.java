package cn.selnorex.pedometer.activity;

/**
 * The goal frames sent to the band, the value low byte first.
 */
public class TabGoalsActivity {

	public static byte[] GetStepsBytes(int steps) {
		return new byte[] { 0x6E, 0x01, 0x0D, (byte) steps, (byte) (steps >> 8), (byte) (steps >> 16), (byte) 0x8F };
	}

	public static byte[] GetCalorieBytes(int calories) {
		return new byte[] { 0x6E, 0x01, (byte) 0xA2, 0x01, (byte) calories, (byte) (calories >> 8),
				(byte) (calories >> 16), (byte) 0x8F };
	}

	public static byte[] GetDistanceBytes(int metres) {
		return new byte[] { 0x6E, 0x01, (byte) 0xA2, 0x02, (byte) metres, (byte) (metres >> 8),
				(byte) (metres >> 16), (byte) 0x8F };
	}
}
