/*
 * Holds one song-history row's title, artist, small and large image URLs and time; the constructor
 * takes time last.
 */
package com.calteto.m0642f378e;

public class Song {

    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String title, String artist, String smallImgUrl, String bigImgUrl, String time) {

        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = smallImgUrl;
        this.bigImageUrl = bigImgUrl;

    }

}
