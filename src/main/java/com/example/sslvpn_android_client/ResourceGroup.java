/*
 * Holds one resource group's display name and an icon id, defaulting to the right mipmap, for the
 * group picker list.
 */
package com.example.sslvpn_android_client;

public class ResourceGroup {
	private int Image;
	private  String name;
	public int getImage() {
		return Image;
	}

	public String getName() {
		return name;
	}

	public void setImage( int image) {
		Image = image;
	}
	
	public ResourceGroup(String name){
		this.name = name;
		Image =R.mipmap.right;
	}
	public void setResourceGroupName(String name){
		this.name = name;
	}
	
}
