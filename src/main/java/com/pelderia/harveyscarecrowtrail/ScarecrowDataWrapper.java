/*
 * Top-level shape of the scarecrow JSON: a uuid for the data set, the scarecrow list and the
 * category list. Jackson fills each through its setter, and any of the three stays null if the
 * document omits it.
 */
package com.pelderia.harveyscarecrowtrail;

import java.util.List;
import java.util.UUID;

/**
 * The JSON document that both the bundled raw file and the data service send.
 */
public class ScarecrowDataWrapper {

    private UUID uuid;
    private List<Scarecrow> scarecrows;
    private List<Category> categories;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public List<Scarecrow> getScarecrows() {
        return scarecrows;
    }

    public void setScarecrows(List<Scarecrow> scarecrows) {
        this.scarecrows = scarecrows;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
