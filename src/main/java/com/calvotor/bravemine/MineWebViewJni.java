/*
 * Gives Java access to native methods. The instance methods forward to them directly, and the two
 * static helpers each create a new object, call the matching native method and return its result
 * unchanged.
 */
package com.calvotor.bravemine;

public class MineWebViewJni {
    public native String getJavaScriptJni();
    public native boolean isCommandUrlJni(String url);
    public void execUrl(String url,boolean bEnable ){
    	execUrlJni( url, bEnable);
    }
    public native void   execUrlJni(String url,boolean bEnable );
    public boolean isCommandUrl(String url){
       return isCommandUrlJni( url);	
    }
    public String getJavaScript(){
        return getJavaScriptJni();
    }
   public native boolean isSoundUrlJni(String url);
   public static boolean isSoundUrl(String url) {
   		return new MineWebViewJni().isSoundUrlJni( url);
   	}
	
    public native boolean playSoundJni(String url);
   
	public static boolean execSound(String url) {
    	return 	new MineWebViewJni().playSoundJni( url);
    }   

	public native void    setTitleText(String title);
}
