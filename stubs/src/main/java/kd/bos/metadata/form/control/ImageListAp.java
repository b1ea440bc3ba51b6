/* Stand-in for the host platform: the image list control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * Setters only here; the platform class also has getters for these values.
 */
public class ImageListAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private int colNum;
    private boolean displayTitle;
    private int imgSource;
    private int maxImgSize;
    private boolean multiImg;
    private boolean showName;
    private boolean uploadImg;

    public void setColNum(int colNum) { this.colNum = colNum; }
    public void setDisplayTitle(boolean displayTitle) { this.displayTitle = displayTitle; }
    public void setImgSource(int imgSource) { this.imgSource = imgSource; }
    public void setMaxImgSize(int maxImgSize) { this.maxImgSize = maxImgSize; }
    public void setMultiImg(boolean multiImg) { this.multiImg = multiImg; }
    public void setShowName(boolean showName) { this.showName = showName; }
    public void setUploadImg(boolean uploadImg) { this.uploadImg = uploadImg; }
}
