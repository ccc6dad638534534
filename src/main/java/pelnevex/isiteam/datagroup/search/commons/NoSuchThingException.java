/*
 * Checked exception whose text only toString shows; getMessage returns null because the text is
 * never passed to the superclass.
 */
package pelnevex.isiteam.datagroup.search.commons;

public class NoSuchThingException extends Exception {
	
	private static final long serialVersionUID = 3084764899593599248L;
	private String infoString;
	
	public NoSuchThingException(String info){
		this.infoString = info;
	}

	@Override
	public String toString(){
		return "NoSuchThingException[" + this.infoString + "]";
	}

}
