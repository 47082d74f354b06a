/*
 * Stand-in for the fingerprint reader SDK's device information: the size of the sensor's image.
 */
package SecuGen.FDxSDKPro.jni;

public class SGDeviceInfoParam {
	public int imageWidth;
	public int imageHeight;
}
