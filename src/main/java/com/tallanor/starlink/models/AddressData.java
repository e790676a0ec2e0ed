package com.tallanor.starlink.models;

/**
 * A plain id and name pair for an address.
 */
public class AddressData{

    private static final long serialVersionUID = -4073256626483275668L;
	private String name;
	private String id;

    public AddressData() {
        super();
    }

    public AddressData(String pId, String pName) {
        super();
        setId(pId);
        setName(pName);
    }
	


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

}
