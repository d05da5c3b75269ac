/*
 * Serializable record of one image: id, thumbnail path, full path, and a selection flag starting
 * false.
 */
package com.jalletia.assistant.photo;

import java.io.Serializable;

public class ImageItem implements Serializable{  
    public String imageId;  
    public String thumbnailPath;  
    public String imagePath;  
    public boolean isSelected = false; 

	private static final long serialVersionUID = 1L;

}
