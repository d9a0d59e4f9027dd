/*
 * Loads a MIDP image from a resource path after printing free heap; any loading exception leaves
 * the image null.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoader {
	public Image image;
	
	public ImageLoader(String path) throws Exception {
		System.out.println("CPNG: + " + Runtime.getRuntime().freeMemory());
		try {
			image = Image.createImage(path);
		} catch (Exception ex) {
			// image stays null when loading fails
		}
	}
}
