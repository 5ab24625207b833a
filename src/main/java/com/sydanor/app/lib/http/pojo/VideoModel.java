/*
 * Maps one video entry from JSON, including channel, title, description, path, thumbnail,
 * counters, a like flag and a list of tags. Each field is bound through a fastjson key name and
 * reached through its own getter and setter. Nothing is derived or validated here.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class VideoModel {
    /**
     * Read from "tag_list"; it stays null when that key is absent.
     */
    @JSONField(name = "tag_list")
    private List<VideoTag> tagList;
    @JSONField(name = "channel")
    private String channel;
    /**
     * The ids and counters are int, so a missing key reads as 0 rather than null.
     */
    @JSONField(name = "video_id")
    private int videoId;
    @JSONField(name = "channel_id")
    private int channelId;
    @JSONField(name = "video_desc")
    private String videoDesc;
    @JSONField(name = "video_path")
    private String videoPath;
    /**
     * The init time is kept as the raw string from JSON, and no date parsing happens in this
     * class.
     */
    @JSONField(name = "video_init_time")
    private String videoInitTime;
    @JSONField(name = "video_thumbnail")
    private String videoThumbnail;
    @JSONField(name = "video_like_count")
    private int videoLikeCount;
    @JSONField(name = "video_title")
    private String videoTitle;
    @JSONField(name = "video_share_count")
    private int videoShareCount;
    /**
     * Kept as an int taken straight from "is_like"; this class does not limit it to particular
     * values.
     */
    @JSONField(name = "is_like")
    private int isLike;


    /**
     * The setters only store values; changing the like count or the like flag does not update the
     * other.
     */
    public void setVideoShareCount(int videoShareCount) {
        this.videoShareCount = videoShareCount;
    }

    public int getVideoShareCount() {
        return videoShareCount;
    }

    public void setVideoThumbnail(String videoThumbnail) {
        this.videoThumbnail = videoThumbnail;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public void setVideoLikeCount(int videoLikeCount) {
        this.videoLikeCount = videoLikeCount;
    }

    public int getVideoLikeCount() {
        return videoLikeCount;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoTitle() {
        return videoTitle;
    }


    public void setIsLike(int isLike) {
        this.isLike = isLike;
    }

    public int getIsLike() {
        return isLike;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoInitTime(String videoInitTime) {
        this.videoInitTime = videoInitTime;
    }

    public String getVideoInitTime() {
        return videoInitTime;
    }

    public void setTagList(List<VideoTag> tagList) {
        this.tagList = tagList;
    }

    public List<VideoTag> getTagList() {
        return tagList;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoDesc(String videoDesc) {
        this.videoDesc = videoDesc;
    }

    public String getVideoDesc() {
        return videoDesc;
    }

    /**
     * One tag on a video: the "tag" text and its int "tag_id", which is 0 when that key is
     * missing.
     */
    public static class VideoTag {
        @JSONField(name = "tag")
        private String tag;
        @JSONField(name = "tag_id")
        private int tagId;
        public void setTagId(int tagId) {
            this.tagId = tagId;
        }
        public int getTagId() {
            return tagId;
        }
        public void setTag(String tag) {
            this.tag = tag;
        }
        public String getTag() {
            return tag;
        }

    }
}
