/*
 * Loads avatar images into ImageViews with Universal Image Loader and picks the display options,
 * and so the default picture, from the user's role, gender or family relation. Each method runs an
 * ordered chain of checks, and the first match chooses the options. Anything that matches nothing
 * falls back to defaultUserOptions. The UserInfo methods load the portrait thumbnail URL,
 * ParentInfo loads its URL, and Users loads its portrait string.
 */
package com.elneto.mibaby.bureau.utils;

import android.widget.ImageView;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.bean.FriendInfo;
import com.elneto.mibaby.bureau.bean.ParentInfo;
import com.elneto.mibaby.bureau.bean.UserInfo;
import com.elneto.mibaby.bureau.bean.Users;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AvatarUtil {

    /**
     * Teacher checks come before family checks. Gender 0 picks the male or dad options and gender
     * 1 the female or mom options, while any other gender falls through to the type check. Every
     * branch calls getPortrait().getThumbUrl(), so the portrait must not be null.
     */
    public static void setUserAvatar(UserInfo user, ImageView view){
        if (user.isTeacher() && user.getGender() == 0)
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(), view, MibabyApplication.defaultTeacherMaleOptions);
        else if (user.isTeacher() && user.getGender() == 1)
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(), view, MibabyApplication.defaultTeacherOptions);
        else if (user.isFamily() && user.getGender() == 0)
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(), view, MibabyApplication.defaultDadOptions);
        else if (user.isFamily() && user.getGender() == 1) {
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(), view, MibabyApplication.defaultMomOptions);
        }
        // user type "30" is a bureau user
        else if (user.getUserType().equals("30"))
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(),view,MibabyApplication.defaultBureauOptions);
        else
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(),view,MibabyApplication.defaultUserOptions);
    }

    public static void setUserAvatar(ParentInfo user, ImageView view){

        // Relations 1, 3 and 5 use the dad options and 2, 4 and 6 use the mom options. Relation 7
        // decides by gender, and any other value uses the default.
        switch(user.getmRelation()) {
            case 1:
            case 3:
            case 5:
                ImageLoader.getInstance().displayImage(user.getUrl(),view,MibabyApplication.defaultDadOptions);
                break;
            case 2:
            case 4:
            case 6:
                ImageLoader.getInstance().displayImage(user.getUrl(),view,MibabyApplication.defaultMomOptions);
                break;
            case 7:
                // Gender 0 gives the dad options; any other gender value gives the mom options.
                if(user.getGender() == 0)
                    ImageLoader.getInstance().displayImage(user.getUrl(),view,MibabyApplication.defaultDadOptions);
                else
                    ImageLoader.getInstance().displayImage(user.getUrl(),view,MibabyApplication.defaultMomOptions);
                break;
            default:
                ImageLoader.getInstance().displayImage(user.getUrl(),view,MibabyApplication.defaultUserOptions);
                break;
        }
    }

    public static void setBureauAvatar(Users fi, ImageView view){
        // A utype of 30 with gender 0 or 1 gets the bureau options, and every other case ends with
        // defaultUserOptions. So, for example, utype 30 with gender 2 gets the default options.
        if (fi.getUtype() == 30 && fi.getGender() == 0)
            ImageLoader.getInstance().displayImage(fi.getPortrait(), view, MibabyApplication.defaultBureauOptions);
        else if(fi.getUtype() == 30&& fi.getGender() == 1)
            ImageLoader.getInstance().displayImage(fi.getPortrait(), view, MibabyApplication.defaultBureauOptions);
        else if (fi.getUtype() == FriendInfo.USER_TYPE_MANAGER && fi.getGender() == 0)
            ImageLoader.getInstance().displayImage(fi.getPortrait(), view, MibabyApplication.defaultUserOptions);
        else if(fi.getUtype() == FriendInfo.USER_TYPE_MANAGER&& fi.getGender() == 1)
            ImageLoader.getInstance().displayImage(fi.getPortrait(), view, MibabyApplication.defaultUserOptions);
        else
            ImageLoader.getInstance().displayImage(fi.getPortrait(),view,MibabyApplication.defaultUserOptions);
    }

    /**
     * This uses the grey variants for teachers and family but has no bureau check. Its fallback
     * uses the normal defaultUserOptions rather than a grey one.
     */
    public static void setUserGrayAvatar(UserInfo user, ImageView view){
        if (user.isTeacher() && user.getGender() == 0)
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(), view, MibabyApplication.defaultTeacherMaleOptions_gray);
        else if (user.isTeacher() && user.getGender() == 1)
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(), view, MibabyApplication.defaultTeacherOptions_gray);
        else if (user.isFamily() && user.getGender() == 0)
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(), view, MibabyApplication.defaultDadOptions_gray);
        else if (user.isFamily() && user.getGender() == 1) {
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(), view, MibabyApplication.defaultMomOptions_gray);
        }
        else
            ImageLoader.getInstance().displayImage(user.getPortrait().getThumbUrl(),view,MibabyApplication.defaultUserOptions);
    }
}
