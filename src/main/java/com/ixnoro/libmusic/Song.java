/*
 * Holds one song's id, title, artist and file path, all set once by the constructor and read back
 * through getters.
 */
package com.ixnoro.libmusic;

// One row of the media store's song list.
public class Song {

	private long id;
	private String title;
	private String artist;
	private String path;

	public Song(long id, String title, String artist, String path) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.path = path;
	}

	public long getId() { return id; }
	public String getTitle() { return title; }
	public String getArtist() { return artist; }
	public String getPath() { return path; }
}
