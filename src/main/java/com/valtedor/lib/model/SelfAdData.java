/*
 * Holds one in-house ad as served: mostly public fields with plain getters and setters, plus
 * helpers that pick an image from the raw img list. The helpers differ in filtering and cache
 * handling. getRandomImageByType, getRandomImage, getRandomImageByExit and getLandscapeImage keep
 * only images already cached by AdSdk's image loader and preload the rest, so they return null
 * until a preload finishes. getRandomImageByNative keeps uncached landscape images too.
 * getRandomOutPortraitImage ignores the cache. Every pick is uniform and uses a new Random.
 */
package com.valtedor.lib.model;

import android.text.TextUtils;

import c.m.AdSdk;
import c.m.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * 自家广告实体数据。
 */
public class SelfAdData implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -2411396001395229608L;
    public AdBase adBase; //用于描述自家广告信息对应的平台、信息
    public String action; //动作
    public String uri; //对应action类型的目标
    public String name; //广告名字
    public String title; //广告标题
    public String sdesc; //短描述
    public String ldesc; //长描述

    public String icon; //icon图片地址
    public String iconurl;  //icon图片地址

    public String pkgname; //包名
    /**
     * Defaults to 1 when the served data gives no weight.
     */
    public Integer weight = 1; //广告权重
    public String weburl; //web地址
    public String condition; //推荐条件
    public String tasktype; //任务类型
    public String socialid; //social id
    public String feature; //标签
    public String appfeature; //app特征描述
    /**
     * Defaults to 1; NativeAdData scales it by a multiplier.
     */
    public int coins = 1; //云币数
    public String pub_account; //账户id
    /**
     * Raw list; every image helper casts its elements to SelfImageInfo.
     */
    public List img; //嵌套结构, 图片描述, 包含图片类型，尺寸等信息
    public SelfMarketInfo market;
    public boolean isLoaded = false;
    public String res; //资源地址
    public String pageid;
    public int duration;
    //任务计时
    public long taskStartTime;
    public boolean isClick;
    public String offer_title;
    public String offer_sdesc;
    public String offer_ldesc;

    public SelfAdData() {
        // Each new ad is tagged with the interstitial type and the name "self" until a caller
        // replaces adBase.
        adBase = new AdBase(AdSdk.AD_TYPE_INTERSTITIAL, "self");
    }

    public String getActionName() {
        String actionName[] = new String[]{"cosmo_play_now", "cosmo_start_now"};
        //随机产生
        Random random = new Random();
        // Each call chooses again, so two calls for the same ad can return different keys.
        int index = random.nextInt(2);//产生[0,2)整型值
        return actionName[index];
    }


    /**
     * Excludes only imgtype "p". Any other value, including null, is kept: types l, p and null
     * yield the l and null images. Returns an empty list, never null.
     */
    private List<SelfImageInfo> getOutPortraitImage() {

        List<SelfImageInfo> images = new ArrayList<SelfImageInfo>();

        if (img == null || img.size() == 0) {
            return images;
        }

        // Elements that are not SelfImageInfo throw ClassCastException.
        for (SelfImageInfo image : (List<SelfImageInfo>) img) {
            if ("p".equals(image.imgtype)) {
                continue;
            }
            images.add(image);
        }

        return images;
    }

    /**
     * Does not check the cache or preload. Returns null when every image is "p" or none exist.
     */
    public SelfImageInfo getRandomOutPortraitImage() {
        List<SelfImageInfo> images = getOutPortraitImage();
        if (images.size() == 0) {
            return null;
        }

        Random random = new Random();
        return images.get(random.nextInt(images.size()));
    }

    /**
     * imageType must not be null, since equals is called on it. Uncached matches are preloaded and
     * skipped, so the first call on a fresh ad usually returns null. With two matching images of
     * which only one is cached, the cached one is always returned.
     */
    public SelfImageInfo getRandomImageByType(String imageType) {
        List<SelfImageInfo> images = new ArrayList<SelfImageInfo>();

        if (img != null && img.size() > 0) {
            for (SelfImageInfo image : (List<SelfImageInfo>) img) {
                if (imageType.equals(image.imgtype)) {
                    String imageUrl = CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, image.imgurl);
                    if (!AdSdk.getImageLoader().isCached(imageUrl)) {
                        AdSdk.getImageLoader().preload(imageUrl);//缓存
                        // Skipping here keeps uncached images out of the pick for this call.
                        continue;
                    }

                    images.add(image);
                }
            }
        }

        if (images.size() > 0) {
            Random random = new Random();
            return images.get(random.nextInt(images.size()));
        } else {
            return null;
        }
    }

    /**
     * Takes images of any type, picking only cached ones and preloading the rest.
     */
    public SelfImageInfo getRandomImage() {
        List<SelfImageInfo> images = new ArrayList<SelfImageInfo>();

        if (img != null && img.size() > 0) {
            for (SelfImageInfo image : (List<SelfImageInfo>) img) {
                String imgUrl = CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, image.imgurl);
                if (AdSdk.getImageLoader().isCached(imgUrl)) {
                    images.add(image);
                } else {
                    AdSdk.getImageLoader().preload(imgUrl);
                }
            }
        }

        if (images.size() > 0) {
            Random random = new Random();
            return images.get(random.nextInt(images.size()));
        } else {
            return null;
        }
    }

    /**
     * True as soon as any one image of any type is cached; false for a null or empty list. It
     * starts no preloads, and isLoad runs the same check.
     */
    public boolean isLoadImages() {
        if (img != null && img.size() > 0) {
            Iterator iterator = img.iterator();
            while (iterator.hasNext()) {
                SelfImageInfo image = (SelfImageInfo) iterator.next();
                String imgUrl = CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, image.imgurl);
                if (AdSdk.getImageLoader().isCached(imgUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Landscape images count even when uncached; a preload starts for them, so the pick can be an
     * image not yet in the cache.
     */
    public SelfImageInfo getRandomImageByNative() {
        List<SelfImageInfo> images = new ArrayList<SelfImageInfo>();

        if (img != null && img.size() > 0) {
            for (SelfImageInfo image : (List<SelfImageInfo>) img) {
                if ("l".equals(image.imgtype)) {
                    String imgUrl = CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, image.imgurl);
                    if (!AdSdk.getImageLoader().isCached(imgUrl)) {
                        AdSdk.getImageLoader().preload(imgUrl);
                    }
                    images.add(image);
                }
            }
        }

        if (images.size() > 0) {
            Random random = new Random();
            return images.get(random.nextInt(images.size()));
        } else {
            return null;
        }
    }

    /**
     * Uses the same rule as getRandomImage: any type, cached only, preload the rest.
     */
    public SelfImageInfo getRandomImageByExit() {
        List<SelfImageInfo> images = new ArrayList<SelfImageInfo>();

        if (img != null && img.size() > 0) {
            for (SelfImageInfo image : (List<SelfImageInfo>) img) {
                String imgUrl = CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, image.imgurl);
                if (AdSdk.getImageLoader().isCached(imgUrl)) {
                    images.add(image);
                } else {
                    AdSdk.getImageLoader().preload(imgUrl);
                }
            }
        }

        if (images.size() > 0) {
            Random random = new Random();
            return images.get(random.nextInt(images.size()));
        } else {
            return null;
        }
    }

    public boolean isLoad() {
        if (img != null && img.size() > 0) {
            Iterator iterator = img.iterator();
            while (iterator.hasNext()) {
                SelfImageInfo image = (SelfImageInfo) iterator.next();
                String imgUrl = CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, image.imgurl);
                if (AdSdk.getImageLoader().isCached(imgUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same result rule as getRandomImageByType("l").
     */
    public SelfImageInfo getLandscapeImage() {
        List<SelfImageInfo> images = new ArrayList<SelfImageInfo>();
        if (img != null && img.size() > 0) {
            for (SelfImageInfo image : (List<SelfImageInfo>) img) {
                if ("l".equals(image.imgtype)) {
                    String imgUrl = CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, image.imgurl);
                    if (!AdSdk.getImageLoader().isCached(imgUrl)) {
                        AdSdk.getImageLoader().preload(imgUrl);
                        continue;
                    }
                    images.add(image);
                }
            }
        }
        if (images.size() > 0) {
            Random random = new Random();
            return images.get(random.nextInt(images.size()));
        } else {
            return null;
        }
    }

    /**
     * Builds from the icon field, not iconurl. Null or empty is returned unchanged, and a relative
     * value is joined with IMAGE_BASE_URL.
     */
    public String getIconUrl() {
        if (!TextUtils.isEmpty(icon)) {
            // indexOf rather than startsWith, so a scheme anywhere in the string makes it count as
            // absolute.
            if (icon.indexOf("http://") != -1 || icon.indexOf("https://") != -1) {
                return icon;
            } else {
                return CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, icon);
            }
        } else {
            return icon;
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSdesc() {
        return sdesc;
    }

    public void setSdesc(String sdesc) {
        this.sdesc = sdesc;
    }

    public String getLdesc() {
        return ldesc;
    }

    public void setLdesc(String ldesc) {
        this.ldesc = ldesc;
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public String getWeburl() {
        return weburl;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getTasktype() {
        return tasktype;
    }

    public void setTasktype(String tasktype) {
        this.tasktype = tasktype;
    }

    public String getSocialid() {
        return socialid;
    }

    public void setSocialid(String socialid) {
        this.socialid = socialid;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public String getPub_account() {
        return pub_account;
    }

    public void setPub_account(String pub_account) {
        this.pub_account = pub_account;
    }

    public List getImg() {
        return img;
    }

    public void setImg(List img) {
        this.img = img;
    }

    public SelfMarketInfo getMarket() {
        return market;
    }

    public void setMarket(SelfMarketInfo market) {
        this.market = market;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public String getAppfeature() {
        return appfeature;
    }

    public void setAppfeature(String appfeature) {
        this.appfeature = appfeature;
    }

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public String getOffer_title() {
        return offer_title;
    }

    public void setOffer_title(String offer_title) {
        this.offer_title = offer_title;
    }

    public String getOffer_sdesc() {
        return offer_sdesc;
    }

    public void setOffer_sdesc(String offer_sdesc) {
        this.offer_sdesc = offer_sdesc;
    }

    public String getOffer_ldesc() {
        return offer_ldesc;
    }

    public void setOffer_ldesc(String offer_ldesc) {
        this.offer_ldesc = offer_ldesc;
    }
}
