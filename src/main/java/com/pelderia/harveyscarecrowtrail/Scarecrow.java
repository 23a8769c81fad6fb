/*
 * Models a trail scarecrow's fixed data (id, type, name, position, category, answer) together with
 * the user's own state (guess, favourite, photo and thumbnail paths). getMarkerResourceId turns
 * the type plus the favourite and guessed flags into a drawable name. getLocation builds a map
 * LatLng from the stored coordinates. equals and hashCode compare on id alone, so two instances
 * loaded at different times count as the same scarecrow.
 */
package com.pelderia.harveyscarecrowtrail;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

/**
 * One scarecrow on the trail and what the user has done with it. Read from JSON by Jackson (id,
 * type, name, latitude, longitude, category) and from a row of the scarecrows table.
 */
public class Scarecrow {

    /**
     * The constant's name is used verbatim in drawable names, so each constant needs marker_<name>
     * drawables for every favourite and guessed combination.
     */
    public enum Type {
        resident
    }

    private Integer id;
    private Type type;
    private String name;
    /**
     * A null or blank guess means not guessed; getMarkerResourceId tests it with
     * Utils.isNullOrBlank.
     */
    private String guess;
    private String thumbnail;
    private String image;
    private double latitude;
    private double longitude;
    private String category;
    private String answer;
    private boolean favourite;

    public Scarecrow() {
    }

    public Scarecrow(Integer id, Type type, String name, String guess, String thumbnail, String image,
                     double latitude, double longitude, String category, String answer, boolean favourite) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.guess = guess;
        this.thumbnail = thumbnail;
        this.image = image;
        this.latitude = latitude;
        this.longitude = longitude;
        this.category = category;
        this.answer = answer;
        this.favourite = favourite;
    }

    /**
     * The drawable named marker_<type>, then _favourite when a favourite, then _guessed when
     * guessed, or 0 when there is no such drawable.
     */
    public int getMarkerResourceId(Context context) {
        // Example: a favourite, guessed resident gives marker_resident_favourite_guessed.
        // _favourite is always appended before _guessed, so drawables must be named in that order.
        String name = "marker_" + type;
        if (favourite) {
            name += "_favourite";
        }
        if (!Utils.isNullOrBlank(guess)) {
            name += "_guessed";
        }
        // getIdentifier looks the name up at run time and returns 0 rather than throwing when no
        // drawable has that name, so callers must handle 0.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGuess() {
        return guess;
    }

    public void setGuess(String guess) {
        this.guess = guess;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public LatLng getLocation() {
        return new LatLng(latitude, longitude);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAnswer() {
        return answer;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Scarecrow)) return false;
        Scarecrow other = (Scarecrow) o;
        // Two scarecrows whose ids are both null are equal to each other, which matches hashCode
        // giving 0 for a null id.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
