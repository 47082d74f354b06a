/*
 * Stand-in for the fingerprint reader SDK's description of a captured finger.
 */
package SecuGen.FDxSDKPro.jni;

public class SGFingerInfo {
	public int FingerNumber;
	public int ImageQuality;
	public int ImpressionType;
	public int ViewNumber;
}
