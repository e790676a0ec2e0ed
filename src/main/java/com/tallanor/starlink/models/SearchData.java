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
        this.id = id;
        this.name = name;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SearchData))
            return false;
        // Only ids are compared, so entries with the same id and different names are equal.
        return id == ((SearchData) o).getId();
    }

    @Override
    public int hashCode() {
        // Equal entries must hash alike, and equality rests on the id alone.
        return id;
    }

}
