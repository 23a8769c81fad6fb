/*
 * Holds one competition entry's contact details, favourite and list of guesses as plain bean
 * properties, which Jackson reads and writes through the getters and setters. The nested Guess
 * pairs a scarecrow number with the answer guessed for it.
 */
package com.pelderia.harveyscarecrowtrail;

import java.util.List;

/**
 * A competition entry, serialised to JSON by Jackson and sent by SubmitEntryTask.
 */
public class EntryData {

    private String name;
    private String email;
    private String phone;
    private String favourite;
    /**
     * Stays null until setGuesses is called, since nothing here creates an empty list, so code
     * reading it must allow for null.
     */
    private List<Guess> guesses;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFavourite() {
        return favourite;
    }

    public void setFavourite(String favourite) {
        this.favourite = favourite;
    }

    public List<Guess> getGuesses() {
        return guesses;
    }

    public void setGuesses(List<Guess> guesses) {
        this.guesses = guesses;
    }

    /**
     * One guess: the scarecrow's number and what the user guessed it is.
     */
    public static class Guess {

        private Integer number;
        private String guess;

        public Integer getNumber() {
            return number;
        }

        public void setNumber(Integer number) {
            this.number = number;
        }

        public String getGuess() {
            return guess;
        }

        public void setGuess(String guess) {
            this.guess = guess;
        }
    }
}
