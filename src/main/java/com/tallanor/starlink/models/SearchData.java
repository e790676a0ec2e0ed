package com.tallanor.starlink.models;

/**
 * One search history entry. Two entries are equal when their ids are equal, whatever their names,
 * so an entry read back from storage can be removed with the copy an adapter handed out.
 */
public class SearchData {

    private int id;
    private String name;

    public SearchData() {
        super();
    }

    public SearchData(int id, String name) {
        super();
        setId(id);
        setName(name);
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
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

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SearchData))
            return false;
        return id == ((SearchData) o).getId();
    }

    @Override
    public int hashCode() {
        return id;
    }

}
