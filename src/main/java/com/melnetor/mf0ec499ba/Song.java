package com.melnetor.mf0ec499ba;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Data object for song details to display to the user. A series of these can be displayed in a list
// view via an array adapter.
//
////////////////////////////////////////////////////////////////////////////////////////////////////
public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    /**
     * The arguments come in a different order from the fields: image URLs first, time last.
     */
    Song(String _title, String _artist, String _image, String _bigImage, String _time) {
        title = _title;
        artist = _artist;
        time = _time;
        imageUrl = _image;
        bigImageUrl = _bigImage;
    }
}
