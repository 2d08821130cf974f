/*
 * Turns TV-Anytime XML documents into Channel and Content objects for an EPG. parseAppGroups,
 * parseCategoryGroups and parseServiceInformation each walk down from TVAMain through
 * ProgramDescription to one table and build channels from it, and getAiTUrlForGroup looks up one
 * group's AIT link the same way. parseContents builds one channel's programme list in three passes
 * over a single shared list. parseProgramInformation creates one Content per ProgramInformation,
 * then parseProgramLocation and parseSchedule find those entries by crid and add on-demand and
 * broadcast details, so the first pass must run before the other two. Smaller helpers pick URLs,
 * titles, synopses, audio, genre and rating values out of the elements, and every DOM lookup goes
 * through the shared EpgConverter.
 */
package epg.tva;

import android.os.Parcel;
import android.util.Log;

import app.channel2.AppLogger;
import app.channel2.Channel;
import app.channel2.Content;
import app.epg.EpgConverter;
import app.recommendation.AitTemplateValidator;
import genre.GenreMap;
import rating.RatingMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps no parse results between calls: each method works only from its arguments and the two
 * fields, so one instance can parse several documents in turn.
 */
public class TvaParser {
    /**
     * Receives every error and debug message this class writes; the constructor hands the same
     * logger to xmlUtil.
     */
    public AppLogger logger;
    /**
     * Does every element lookup and every attribute and text read for this class; the constructor
     * sets it and this class never reassigns it.
     */
    public EpgConverter xmlUtil;

    /**
     * Both fields use the given logger, so parser and converter messages end up in one place.
     */
    public TvaParser(AppLogger logger) {
        this.logger = logger;
        this.xmlUtil = new EpgConverter(logger);
    }

    /**
     * Builds one TYPE_APP channel for each GroupInformation whose MemberOf crid is either the
     * other-players or the promoted-players CRID; groups with any other crid are passed over.
     * Returns null when TVAMain, ProgramDescription, GroupInformationTable or the GroupInformation
     * list is missing, or when an exception escapes the loop. Callers must therefore tell null (an
     * unusable document) apart from an empty list (a usable document with no app groups).
     */
    public List<Channel> parseAppGroups(Document inputXMLDocument) {
        List<Channel> ret = new ArrayList<>();

        try
        {
            Element tvaMainElement = this.xmlUtil.findElement(inputXMLDocument, "TVAMain");
            if(tvaMainElement != null)
            {
                Element pdElement = this.xmlUtil.findElement(tvaMainElement, "ProgramDescription");
                if(pdElement != null)
                {
                    Element giTableElement = this.xmlUtil.findElement(pdElement, "GroupInformationTable");
                    if(giTableElement != null)
                    {
                        NodeList giNodeList = this.xmlUtil.findElements(giTableElement, "GroupInformation");
                        if(giNodeList != null)
                        {
                            for(int i=0;i<giNodeList.getLength();i++)
                            {
                                Element giElement = (Element) giNodeList.item(i);
                                Element moElement = this.xmlUtil.findElement(giElement, "MemberOf");
                                String groupId = this.xmlUtil.getAttribute(giElement, "groupId");
                                this.xmlUtil.getAttribute(moElement, "xsi:type");
                                String moIndex = this.xmlUtil.getAttribute(moElement, "index");
                                String moCrid = this.xmlUtil.getAttribute(moElement, "crid");

                                // The crid decides two things: whether the group is kept at all,
                                // and below, which order base (100 or 300) it gets.
                                boolean bCase1="crid://ixnera.co.uk/other_players".equals(moCrid);
                                boolean bCase2="crid://ixnera.co.uk/promoted_players".equals(moCrid);


                                if(bCase1 || bCase2)
                                {
                                    // orderVal ends up in pendingCount. If the index does not
                                    // parse, the group is left out entirely rather than given an
                                    // order of 0.
                                    int orderVal = 0;
                                    try {
                                        if("crid://ixnera.co.uk/promoted_players".equals(moCrid)) {
                                            // Promoted players get order 100 + index and other players
                                            // get 300 + index. For example, promoted index 2 gives 102
                                            // and other index 2 gives 302, so promoted ones sort first
                                            // as long as indexes stay below 200.
                                            orderVal = 100 + Integer.parseInt(moIndex);
                                        }else{
                                            orderVal = 300 + Integer.parseInt(moIndex);
                                        }
                                    } catch (NumberFormatException e) {
                                        // A missing or non-numeric index skips this group alone.
                                        this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", e.getMessage()));
                                        continue;
                                    }
                                    Element bdElement = this.xmlUtil.findElement(giElement, "BasicDescription");
                                    NodeList rmNodeList = this.xmlUtil.findElements(giElement, "RelatedMaterial");
                                    // The AIT URL comes from the first RelatedMaterial in
                                    // GroupInformation related by 10.5. The logo and package come from
                                    // RelatedMaterial under BasicDescription.
                                    String ait  = getRelatedUrl(rmNodeList, "urn:tva:metadata:cs:HowRelatedCS:2012:10.5");

                                    NodeList bdRMNodeList = this.xmlUtil.findElements(bdElement, "RelatedMaterial");
                                    String logoUrl = this.getImageUrl(bdRMNodeList);
                                    // Stays null when no RelatedMaterial under BasicDescription
                                    // carries the android_tv_package href.
                                    String pname   = parseAitPackage(bdRMNodeList);
                                    Element titleElement = this.xmlUtil.findElement(bdElement, "Title");
                                    // The Title text of BasicDescription becomes the channel's
                                    // displayName.
                                    String name = this.xmlUtil.getElementText(titleElement);

                                    // groupId fills both crid and identifier. The raw index string
                                    // is kept in categoryIndex, next to the derived order in
                                    // pendingCount.
                                    Channel c		= new Channel();
                                    c.type  	= "TYPE_APP";
                                    c.displayName  				= name;
                                    c.crid    	= groupId;
                                    c.identifier    	= groupId;
                                    c.categoryIndex		= moIndex;
                                    c.pendingCount		= orderVal;
                                    // member keeps the full MemberOf crid, the same value that
                                    // chose the 100 or 300 base, so the channel still records
                                    // which list it came from.
                                    c.member = moCrid;

                                    // linkUri and description are set to empty strings rather than
                                    // left unset, and logoName is the same fixed name for every
                                    // app channel.
                                    c.linkUri			= "";
                                    c.description			= "";
                                    c.logoUrl		= logoUrl;
                                    c.aitUrl			= ait;
                                    c.packageName			= pname;

                                    c.logoName   	= "channel_logo";
                                    ret.add(c);
                                }
                            }
                        }
                        else
                        {
                            this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", "GroupInformation is null"));
                            // Each missing level logs which element was absent and returns null,
                            // not an empty list, even though the earlier levels were found.
                            ret = null;
                        }
                    }
                    else
                    {
                        this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", "GroupInformationTable is null"));
                        ret = null;
                    }
                }
                else
                {
                    this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", "ProgramDescription is null"));
                    ret = null;
                }
            }
            else
            {
                this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", "TVAMain is null"));
                ret = null;
            }
        }
        catch(Exception e)
        {
            // Any exception thrown during the walk discards the channels already collected and
            // returns null. That includes one from parseAitPackage on a package URI without a
            // colon.
            this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", e.getMessage()));
            ret = null;
        }
        return ret;
    }

    // Returns the part after the first ':' of the Android TV package media URI.
    public String parseAitPackage(NodeList inputNode)
    {
        // Scans the RelatedMaterial items in order and stops at the first one whose HowRelated
        // href is the android_tv_package one. If that item lacks MediaLocator or MediaUri, the
        // result stays null even when a later item would have matched. A null or empty list also
        // returns null.
        String ret = null;

        if(inputNode != null && inputNode.getLength() != 0)
        {
            for(int i=0 ; i < inputNode.getLength(); i++)
            {
                Element riElement 	= (Element) inputNode.item(i);
                Element hrElement 	= this.xmlUtil.findElement(riElement, "HowRelated");
                if(hrElement != null)
                {
                    String hrHref = this.xmlUtil.getAttribute(hrElement, "href");
                    if("urn:fvc:metadata:cs:ApplicationCS:2019-06:android_tv_package".equals(hrHref))
                    {
                        Element mlElement 	= this.xmlUtil.findElement(riElement, "MediaLocator");
                        if(mlElement != null)
                        {
                            Element muElement 	= this.xmlUtil.findElement(mlElement, "MediaUri");
                            if(muElement != null)
                            {
                                String muText 		= this.xmlUtil.getElementText(muElement);
                                // split(":") cuts at every colon, so element 1 is the text between
                                // the first and second colon. For "pkg:a.b.c" it gives "a.b.c". A
                                // URI with no colon makes element 1 out of range and throws to the
                                // caller.
                                String aitPackage 	= muText.split(":")[1];
                                ret = aitPackage;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Builds TYPE_REC channels from the GroupInformation entries that belong to the recommendation
     * categories. Returns null for a null document, for any missing level down to the
     * GroupInformation list, and for any exception; none of these cases is logged here. Otherwise
     * it returns a list, which is empty when no group matches.
     */
    public List<Channel> parseCategoryGroups(Document inputXMLDocument)
    {
        List<Channel> ret = null;
        if(inputXMLDocument == null)
        {
            ret=null;
        }
        else
        {

            try
            {
                ArrayList<Channel> channels = new ArrayList<Channel>();
                String groupId;
                String moType;
                String moIndex;
                String moCrid;
                // Fallback numericId for groups whose index is not an integer, handed out in
                // document order. For indexes "1", "x" and "y" the channels get 1, 100 and 101.
                int    numericOverride = 100;

                Element tvaMainElement = this.xmlUtil.findElement(inputXMLDocument, "TVAMain");
                if(tvaMainElement == null)
                {
                    ret = null;
                }
                else
                {

                    Element pdElement      = this.xmlUtil.findElement(tvaMainElement, "ProgramDescription");

                    if(pdElement == null)
                    {
                        ret = null;
                    }
                    else
                    {
                        Element giTableElement = this.xmlUtil.findElement(pdElement, "GroupInformationTable");
                        if(giTableElement == null)
                        {
                            ret = null;
                        }
                        else
                        {

                            NodeList giNodeList    = this.xmlUtil.findElements(giTableElement, "GroupInformation");

                            if(giNodeList == null)
                            {
                                ret = null;
                            }
                            else
                            {


                                for(int i=0 ; i < giNodeList.getLength(); i++)
                                {
                                    Element giElement = (Element) giNodeList.item(i);
                                    groupId = this.xmlUtil.getAttribute(giElement, "groupId");
                                    Element moElement = this.xmlUtil.findElement(giElement, "MemberOf");

                                    moType    = this.xmlUtil.getAttribute(moElement, "xsi:type");          // eg: MemberOfType
                                    moIndex   = this.xmlUtil.getAttribute(moElement, "index");
                                    moCrid    = this.xmlUtil.getAttribute(moElement, "crid");

                                    // Only groups that are members of the recommendation categories become channels.
                                    if("crid://digitaluk.co.uk/recommendations/categories".equals(moCrid) && "MemberOfType".equals(moType))
                                    {
                                        Element bdElement =  this.xmlUtil.findElement(giElement, "BasicDescription");
                                        Element titleElement = this.xmlUtil.findElement(bdElement, "Title");
                                        String title = this.xmlUtil.getElementText(titleElement);
                                        // Unlike app channels, these channels are given numericId
                                        // but no pendingCount, logo URL, AIT URL or package name.
                                        Channel c = new Channel();
                                        c.type  = "TYPE_REC";
                                        c.displayName  = title;
                                        c.crid  = groupId;
                                        c.categoryIndex = moIndex;
                                        c.identifier = groupId;
                                        c.linkUri 		= "";
                                        c.description 		= "";
                                        c.logoName = "channel_logo";
                                        try {
                                            // Integer.parseInt throws for null as well as for
                                            // non-numeric text, so a group with no index attribute
                                            // also takes the next fallback number.
                                            c.numericId = Integer.parseInt(moIndex);
                                        } catch (Exception e) {
                                            c.numericId = numericOverride++;
                                        }
                                        channels.add(c);
                                    }
                                }
                                // The list is returned only after the whole loop has finished; an
                                // exception partway through returns null instead of a partial
                                // list.
                                ret = channels;
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Reads the service name and logo into a new Channel. The channel is created before the
     * lookups and replaced by null when TVAMain, ProgramDescription, ServiceInformationTable or
     * ServiceInformation is missing, or when an exception is thrown. Only displayName, title,
     * logoUrl and bannerLogoUrl are set here; identifier, crid, linkUri and description, which the
     * content passes read later, are not touched.
     */
    public Channel parseServiceInformation(Document inputXMLDocument)
    {
        Channel ret = null;
        if(inputXMLDocument == null)
        {
            ret = null;
        }
        else
        {
            try
            {
                ret = new Channel();
                Element tvaMainElement = this.xmlUtil.findElement(inputXMLDocument, "TVAMain");
                if(tvaMainElement != null) {
                    Element pdElement = this.xmlUtil.findElement(tvaMainElement, "ProgramDescription");
                    if(pdElement != null) {
                        Element siTableElement = this.xmlUtil.findElement(pdElement, "ServiceInformationTable");
                        if(siTableElement != null) {
                            Element siElement = this.xmlUtil.findElement(siTableElement, "ServiceInformation");
                            if(siElement != null) {
                                Element nameElement = this.xmlUtil.findElement(siElement, "Name");

                                NodeList siRMNodeList = this.xmlUtil.findElements(siElement, "RelatedMaterial");
                                String name    = this.xmlUtil.getElementText(nameElement);
                                // Takes the first RelatedMaterial of the service whose HowRelated
                                // matches one of getImageUrl's two hrefs, so the result is null if
                                // that item has no MediaUri.
                                String logoUrl = this.getImageUrl(siRMNodeList);
                                ret.displayName  	= name;
                                // displayName and title hold the same value, and so do logoUrl and
                                // bannerLogoUrl. parseSchedule later reads title and
                                // parseProgramInformation reads bannerLogoUrl.
                                ret.title  		= name;
                                ret.logoUrl 	= logoUrl;
                                ret.bannerLogoUrl	= logoUrl;
                            } else {
                                ret = null;
                            }
                        } else {
                            ret = null;
                        }
                    } else {
                        ret = null;
                    }
                } else {
                    ret = null;
                }
            }
            catch(Exception e)
            {
                ret = null;
            }
        }
        return ret;
    }


    /**
     * Linear search that returns the first Content, in list order, whose crid equals the argument.
     * A null or empty crid, or a null or empty list, returns null after a debug log, and so does a
     * miss. Copies that parseSchedule appends share their original's crid but sit after it in the
     * list, so the earlier entry is the one found.
     */
    public Content findContentByCrid(List<Content> inputContentsList, String crid) {
        Content result = null;
        try{
            if(crid == null || "".equals(crid) || inputContentsList == null || inputContentsList.isEmpty()) {
                this.logger.log(Log.DEBUG, String.format("done! , Error, message:%s", String.format("ERROR: inputContentsList is null or empty for CRID:%s", crid)));
                result = null;
            }else {
                boolean bFound = false;
                Iterator <Content> it = inputContentsList.iterator();

                for(;it.hasNext();) {
                    Content c = (Content) it.next();
                    // crid is known to be non-null here, so calling equals on it never throws. An
                    // entry whose crid is null simply never matches.
                    if(crid.equals(c.crid)) {
                        result = c;
                        bFound = true;
                        break;
                    }
                }

                if(!bFound) {
                    this.logger.log(Log.DEBUG, String.format("done! , Error, message:%s", "ERROR: CRID loop cannot find any match"));
                    result = null;
                }
            }
        }catch(Exception e) {
            this.logger.log(Log.DEBUG, String.format("done! , Error, message:%s", e.getMessage()));
            result = null;
        }
        return result;
    }


    /**
     * Attaches each ScheduleEvent to the Content with the same Program crid and marks that entry
     * as broadcast and scheduled. The first event for a crid fills the existing entry; each later
     * event appends a copy with its own time, duration and accessibility types. A programme aired
     * three times therefore yields three entries. Events are handled in document order. A missing
     * Schedule is logged and leaves the list unchanged, and an exception ends the loop but keeps
     * the changes already made.
     */
    public void parseSchedule(Element pdElement, Channel inputChannel, List<Content> inputContents)
    {
        final String PSTART_TIME 	= "PublishedStartTime";
        final String PDURATION 		= "PublishedDuration";
        final String SIGN	 		= "SL";
        final String SUB	 		= "SUB";

        try
        {
            Element schTableElement = this.xmlUtil.findElement(pdElement, "Schedule");
            if(schTableElement != null)
            {
                NodeList seNodeList =this.xmlUtil.findElements(schTableElement, "ScheduleEvent");
                if(seNodeList != null && seNodeList.getLength() != 0)
                {
                    String crid="";
                    for(int i=0;i<seNodeList.getLength();i++)
                    {
                        Element seElement = (Element) seNodeList.item(i);
                        Element pElement  = this.xmlUtil.findElement(seElement, "Program");

                        crid	 		= this.xmlUtil.getAttribute(pElement, "crid");
                        Element psElement  			= this.xmlUtil.findElement(seElement, PSTART_TIME);
                        Element pdurationElement  	= this.xmlUtil.findElement(seElement, PDURATION);
                        Element programInfoElement  = this.xmlUtil.findElement(seElement, "InstanceDescription");

                        // Subtitle and sign types become "SUB" and "SL" when InstanceDescription
                        // has a CaptionLanguage or SignLanguage child; otherwise they are empty
                        // strings, never null.
                        String subtitleType = null;

                        if((programInfoElement != null) && (this.xmlUtil.findElement(programInfoElement, "CaptionLanguage") != null) ) {
                            subtitleType = SUB;
                        }
                        else {
                            subtitleType = "";
                        }

                        String signType = null;
                        if((programInfoElement != null) && (this.xmlUtil.findElement(programInfoElement, "SignLanguage") != null) ) {
                            signType = SIGN;
                        }
                        else {
                            signType = "";
                        }

                        // getAudioType returns "" when InstanceDescription is absent, so audioType
                        // is never null here.
                        String audioType = getAudioType(programInfoElement);
                        // Start time and duration are stored as the raw element text; no date or
                        // duration parsing happens in this class.
                        String startTime = this.xmlUtil.getElementText(psElement);
                        String duration  = this.xmlUtil.getElementText(pdurationElement);

                        Content content = findContentByCrid(inputContents, crid);
                        // findContentByCrid returns null when no ProgramInformation has this crid;
                        // that event alone is skipped.
                        if(content == null)
                        {
                            continue;
                        }
                        // Entries fresh from parseProgramInformation have scheduled set to false,
                        // so within parseContents this branch runs only from the second event for
                        // a crid onward.
                        if(content.scheduled)
                        {
                            // Already scheduled once: add a copy for this event.
                            Parcel parcel = Parcel.obtain();
                            content.writeToParcel(parcel, 0);
                            // The read position must be rewound to 0 first; otherwise
                            // createFromParcel would start reading at the end of the data just
                            // written.
                            parcel.setDataPosition(0);
                            Content content2 = Content.CREATOR.createFromParcel(parcel);
                            // recycle returns the Parcel to Android's pool. content2 is a separate
                            // object built from the parcel, so the changes below leave the first
                            // event's values on the original untouched.
                            parcel.recycle();
                            content2.startTime	= startTime;
                            content2.duration		= duration;
                            // The channel link fields are the same for the copy and the original;
                            // only start time, duration and the three accessibility types differ
                            // from one event to the next.
                            content2.channelServiceUrl = inputChannel.linkUri;
                            content2.channelGroupId     = inputChannel.crid;
                            content2.channelName  = inputChannel.title;
                            content2.channelServiceDescription     = inputChannel.description;
                            content2.broadcast          = true;
                            content2.scheduled         = true;
                            content2.subtitleType        	= subtitleType;
                            content2.audioType       		= audioType;
                            content2.signType        		= signType;
                            // Appending here does not disturb the lookups for later events,
                            // because findContentByCrid starts a new iterator on each call and
                            // meets the original first.
                            inputContents.add(content2);
                        }
                        else
                        {
                            // First event for this crid: the entry from parseProgramInformation is
                            // updated in place, and scheduled is set to true so that later events
                            // for the same crid copy it.
                            content.startTime	= startTime;
                            content.duration		= duration;
                            content.channelServiceUrl = inputChannel.linkUri;
                            content.channelGroupId     = inputChannel.crid;
                            content.channelName  = inputChannel.title;
                            content.channelServiceDescription     = inputChannel.description;
                            content.broadcast          = true;
                            content.scheduled         = true;
                            content.subtitleType	= subtitleType;
                            content.audioType       		= audioType;
                            content.signType        		= signType;
                        }
                    }
                }
            }
            else
            {
                this.logger.log(Log.DEBUG, String.format("done! , Error, message:%s", "ERROR: ScheduleElement is null"));
            }
        }
        catch(Exception e)
        {
            this.logger.log(Log.DEBUG, String.format("done! , Error, message:%s", e.getMessage()));
        }
    }


    /**
     * Returns the programme list for one channel, or null when the document or ProgramDescription
     * is missing or an exception escapes. The three passes share contentsList and must run in this
     * order. parseProgramInformation creates the entries, parseProgramLocation fills the on-demand
     * fields including auxiliaryUrl, and parseSchedule adds broadcast times and extra copies. The
     * filter below then depends on auxiliaryUrl being set.
     */
    public List<Content> parseContents(Document inputXMLDocument, Channel inputChannel) {
        try {
            List<Content> result = null;
            this.logger.log(Log.DEBUG, "Starting the method");
            if(inputXMLDocument == null) {
                this.logger.log(Log.DEBUG, String.format("done! , Error, message:%s", "ERROR: inputXMLDocument is null"));
                result = null;
            }else {
                Element tvaMainElement 		= this.xmlUtil.findElement(inputXMLDocument, "TVAMain");
                Element pdElement 			= this.xmlUtil.findElement(tvaMainElement, "ProgramDescription");
                if(pdElement != null) {
                    List<Content> contentsList = new ArrayList();
                    this.logger.log(Log.DEBUG, String.format("Content Size %s", contentsList.size()));
                    parseProgramInformation(pdElement, inputChannel, contentsList);
                    this.logger.log(Log.DEBUG, String.format("Content Size %s", contentsList.size()));
                    parseProgramLocation(pdElement, contentsList);
                    this.logger.log(Log.DEBUG, String.format("Content Size %s", contentsList.size()));
                    parseSchedule(pdElement, inputChannel, contentsList);
                    this.logger.log(Log.DEBUG, String.format("done! Returned contents size is %s", contentsList.size()));


                    // For channels other than TYPE_OnNow and TYPE_LIVE, an entry is kept only when
                    // AitTemplateValidator accepts its auxiliaryUrl. Channels of those two types
                    // keep every entry, validated or not.
                    if (!("TYPE_OnNow".equals(inputChannel.type) || "TYPE_LIVE".equals(inputChannel.type))) {
                        List<Content> contentsList2=new ArrayList<>();
                        // Caches the validation result per auxiliary URL.
                        HashMap<String, Boolean> map= new HashMap<String, Boolean>();

                        // A HashMap accepts a null key, so entries that have no auxiliaryUrl also
                        // share a single cached answer.
                        for(Content c:contentsList)
                        {
                            boolean result1=false;

                            if(map.containsKey(c.auxiliaryUrl))
                            {
                                // For three entries whose URLs are A, A and B, the validator runs
                                // twice, once for the first A and once for B; the second A reads
                                // the cached result.
                                result1=(Boolean) map.get(c.auxiliaryUrl);
                            }
                            else
                            {
                                // A new validator is built for each URL not yet in the cache.
                                result1= new AitTemplateValidator(this.logger).isTemplateValid(c.auxiliaryUrl);
                                map.put(c.auxiliaryUrl , result1);
                            }

                            if(result1)
                            {
                                contentsList2.add(c);
                            }
                        }
                        // The filtered list keeps the original order of contentsList, including
                        // broadcast copies placed after their originals.
                        contentsList=contentsList2;
                    }
                    result = contentsList;
                } else {
                    this.logger.log(Log.DEBUG, String.format("done! , Error, message:%s", "ERROR: PROGRAMDESCRIPTIONElement is null"));
                    result = null;
                }
            }
            return result;
        } catch (Exception e) {
            this.logger.log(Log.DEBUG, String.format("done! , Error, message:%s", e.getMessage()));
            return null;
        }
    }

    /**
     * Finds the GroupInformation whose groupId equals inputChannelID and returns the MediaUri of
     * its first RelatedMaterial related by the HowRelatedCS 10.5 href, the same lookup
     * parseAppGroups uses for aitUrl. Returns null for a null document, a null or empty id, a
     * missing level, no matching group, or a match without such a RelatedMaterial.
     */
    public String getAiTUrlForGroup(Document inputXMLDocument, String inputChannelID)
    {
        String ret = null;
        try {
            if( inputXMLDocument != null && inputChannelID != null && !inputChannelID.equals("")){

                Element tvaMainElement = this.xmlUtil.findElement(inputXMLDocument, "TVAMain");

                if(tvaMainElement != null){
                    Element pdElement      = this.xmlUtil.findElement(tvaMainElement, "ProgramDescription");
                    if(pdElement != null){
                        Element giTableElement = this.xmlUtil.findElement(pdElement, "GroupInformationTable");
                        if(giTableElement != null){
                            NodeList giNodeList    = this.xmlUtil.findElements(giTableElement, "GroupInformation");
                            if(giNodeList != null){

                                for(int i=0 ; i < giNodeList.getLength(); i++){
                                    Element giElement = (Element) giNodeList.item(i);
                                    String groupID       = this.xmlUtil.getAttribute(giElement, "groupId");
                                    // The search stops at the first matching group, so when
                                    // groupIds repeat, the earliest group in the document decides
                                    // the result.
                                    if(groupID.equals(inputChannelID)){
                                        NodeList rmNodeList = this.xmlUtil.findElements(giElement, "RelatedMaterial");
                                        ret  = getRelatedUrl(rmNodeList, "urn:tva:metadata:cs:HowRelatedCS:2012:10.5");
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", "GroupInformation is null"));
                                ret = null;
                            }
                        }
                        else
                        {
                            this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", "GroupInformationTable is null"));
                            ret = null;
                        }
                    }
                    else
                    {
                        this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", "ProgramDescription is null"));
                        ret = null;
                    }
                }
                else
                {
                    this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", "TVAMain is null"));
                    ret = null;
                }
            }
            else
            {
                // A bad argument is logged at DEBUG, while missing document levels are logged at
                // ERROR.
                this.logger.log(Log.DEBUG, "inputXMLDocument for parseAIT_XML_URL_From_XML is null or empty!");
                ret = null;
            }
        }catch(Exception e)
        {
            this.logger.log(Log.ERROR, String.format("Done! Error!, parseAIT_XML_URL_From_XML, message:%s", e.getMessage()));

            ret = null;
        }
        return ret;
    }

    /**
     * Returns "AD" when any AudioAttributes under AVAttributes has an AudioLanguage whose purpose
     * is the AudioPurposeCS:2007:1 href, and "" otherwise, including when the element passed in is
     * null. The loop does not stop at a match, but a later entry that does not match never clears
     * the result.
     */
    public String getAudioType(Element incomingPInfoElement)
    {
        String result = "";
        if(incomingPInfoElement != null)
        {
            Element avaElement   	= this.xmlUtil.findElement(incomingPInfoElement, "AVAttributes");
            if(avaElement != null)
            {
                NodeList aaNodeList		= this.xmlUtil.findElements(avaElement, "AudioAttributes");
                if(aaNodeList != null && aaNodeList.getLength() != 0)
                {
                    for(int i=0;i<aaNodeList.getLength();i++)
                    {
                        Element aaElement 		= (Element) aaNodeList.item(i);
                        Element alElement		= this.xmlUtil.findElement(aaElement, "AudioLanguage");
                        String purpose			= this.xmlUtil.getAttribute(alElement, "purpose");
                        if("urn:tva:metadata:cs:AudioPurposeCS:2007:1".equals(purpose))
                        {
                            result = "AD";
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * parseProgramInformation passes the Synopsis nodes of a BasicDescription here. A later
     * Synopsis with the same length overwrites an earlier one, so the last one wins: SHORT "a",
     * medium "b", medium "c" gives {"a", "c", ""}.
     */
    public String[] getDurations(NodeList inputDurationNodeList)
    {
        // Slots are 0 for SHORT, 1 for medium and 2 for LONG. The case of each label must match
        // exactly, and an absent length leaves its slot as "". When there are no Synopsis nodes
        // every slot stays "".
        String[] durations = { "", "", "" };
        if(inputDurationNodeList != null && inputDurationNodeList.getLength() != 0)
        {
            for(int i=0;i<inputDurationNodeList.getLength();i++)
            {
                Element dElement = (Element) inputDurationNodeList.item(i);
                String length 	  = this.xmlUtil.getAttribute(dElement, "length");
                if(length != null && length != "")
                {
                    if(length.equals("SHORT"))
                    {
                        durations[0] = this.xmlUtil.getElementText(dElement);
                    }
                    else if(length.equals("medium"))
                    {
                        durations[1] = this.xmlUtil.getElementText(dElement);
                    }
                    else if(length.equals("LONG"))
                    {
                        durations[2] = this.xmlUtil.getElementText(dElement);
                    }
                }
            }
            return durations;
        }
        else
        {
            return durations;
        }
    }

    // Returns the media URI of the first promotional or square colour image.
    public String getImageUrl(NodeList inputRelatedMaterialNodeList)
    {
        // Stops at the first RelatedMaterial whose href matches either value. If that item lacks
        // MediaLocator or MediaUri, the method returns null even when a later item holds a usable
        // image. A null or empty list also gives null.
        String ret = null;
        if(inputRelatedMaterialNodeList != null && inputRelatedMaterialNodeList.getLength() != 0){
            for(int i=0 ; i < inputRelatedMaterialNodeList.getLength(); i++){
                Element riElement 	= (Element) inputRelatedMaterialNodeList.item(i);
                Element hrElement 	= this.xmlUtil.findElement(riElement, "HowRelated");
                if(hrElement != null){
                    String hrHref = this.xmlUtil.getAttribute(hrElement, "href");
                    // Either href qualifies. Document order, not which of the two hrefs it is,
                    // decides the winner when both appear.
                    if("urn:tva:metadata:cs:HowRelatedCS:2012:19".equals(hrHref) || "urn:fvc:metadata:cs:ImageVariantCS:2017-02:square_colour".equals(hrHref)
                            ) {
                        Element mlElement 	= this.xmlUtil.findElement(riElement, "MediaLocator");
                        if(mlElement != null){
                            Element muElement 	= this.xmlUtil.findElement(mlElement, "MediaUri");
                            if(muElement != null){
                                String muText = this.xmlUtil.getElementText(muElement);
                                ret = muText;
                            }
                        }
                        break;
                    }
                }

            }
        }
        return ret;
    }


    /**
     * General form of the URL lookup: returns the MediaUri text of the first RelatedMaterial whose
     * HowRelated href equals searchFor. searchFor must be non-null, since equals is called on it
     * for every item that has a HowRelated child. As in getImageUrl, a matching item without
     * MediaLocator or MediaUri ends the search with null.
     */
    public String getRelatedUrl(NodeList inputRelatedMaterialNodeList, String searchFor)
    {
        String ret = null;
        if(inputRelatedMaterialNodeList != null && inputRelatedMaterialNodeList.getLength() != 0)
        {
            for(int i=0;i<inputRelatedMaterialNodeList.getLength();i++)
            {
                Element riElement 	= (Element) inputRelatedMaterialNodeList.item(i);
                Element hrElement 	= this.xmlUtil.findElement(riElement, "HowRelated");
                if(hrElement != null)
                {
                    String hrHref = this.xmlUtil.getAttribute(hrElement, "href");
                    if(searchFor.equals(hrHref))
                    {
                        Element mlElement 	= this.xmlUtil.findElement(riElement, "MediaLocator");
                        if(mlElement != null)
                        {
                            Element muElement 	= this.xmlUtil.findElement(mlElement, "MediaUri");
                            if(muElement != null)
                            {
                                String muText = this.xmlUtil.getElementText(muElement);
                                ret = muText;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * parseProgramInformation passes Title nodes here. The main title feeds Content.title and the
     * secondary one Content.secondaryTitle. Titles with any other type, or none, are ignored, and
     * a repeated type keeps the last text read.
     */
    public String[] getTypedUrls(NodeList inputRelatedMaterialNodeList)
    {
        // Slot 0 holds the "main" title and slot 1 the "secondary" title. When there are no Title
        // nodes both slots stay "".
        String[] urls = { "", "" };
        if(inputRelatedMaterialNodeList != null && inputRelatedMaterialNodeList.getLength() != 0)
        {
            for(int i=0 ; i < inputRelatedMaterialNodeList.getLength(); i++)
            {
                Element tElement = (Element) inputRelatedMaterialNodeList.item(i);
                String type 	  = this.xmlUtil.getAttribute(tElement, "type");
                if(type != null && type != "")
                {
                    if(type.equals("main"))
                    {
                        urls[0] = this.xmlUtil.getElementText(tElement);
                    }
                    else if(type.equals("secondary"))
                    {
                        urls[1] = this.xmlUtil.getElementText(tElement);
                    }

                }

            }
            return urls;
        }
        else
        {
            return urls;
        }
    }

    /**
     * Adds one Content per ProgramInformation element, using its programId as the crid and storing
     * titles, the medium synopsis, genre, rating, image, the channel's serviceId and icon. Entries
     * start with onDemand, broadcast and scheduled false and with empty subtitle, audio, sign and
     * duration values, which the location and schedule passes may fill later. Nothing is added
     * when the table or its list is missing or empty, and an exception ends the loop but keeps the
     * entries already added.
     */
    public void parseProgramInformation(Element pdElement, Channel inputChannel, List<Content> inputContents)
    {
        final String PI		= "ProgramInformation";
        final String BD 	= "BasicDescription";
        try
        {
            this.logger.log(Log.DEBUG, "Starting the method");
            // A null inputContents throws at this size call and is caught below, so the method
            // then adds nothing.
            this.logger.log(Log.DEBUG, String.format("inputContents size is:%s", inputContents.size()));

            Element piTableElement = this.xmlUtil.findElement(pdElement, "ProgramInformationTable");
            NodeList piNodeList    = this.xmlUtil.findElements(piTableElement, PI);
            if(piNodeList != null && piNodeList.getLength() != 0)
            {
                this.logger.log(Log.DEBUG, String.format("ProgramInformationNodeList length:%s", piNodeList.getLength()));
                for(int i=0;i<piNodeList.getLength();i++)
                {
                    Element piElement  = (Element) piNodeList.item(i);
                    String crid   	   = this.xmlUtil.getAttribute(piElement, "programId");
                    Element bdElement = this.xmlUtil.findElement(piElement, BD);
                    NodeList tNodeList		= this.xmlUtil.findElements(bdElement, "Title");
                    NodeList sNodeList    	= this.xmlUtil.findElements(bdElement, "Synopsis");
                    Element gElement 		= this.xmlUtil.findElement(bdElement, "Genre");
                    Element pihElement		= this.xmlUtil.findElement(bdElement, "ParentalGuidance");

                    NodeList rmNodeList		= this.xmlUtil.findElements(bdElement, "RelatedMaterial");

                    // Without Title or Synopsis nodes the slots stay "".
                    String[] titles 		= getTypedUrls(tNodeList);
                    String[] synopses 		= getDurations(sNodeList);
                    String 	 imageUrl 		= getImageUrl(rmNodeList);
                    // Every content takes the channel's bannerLogoUrl, which parseServiceInformation
                    // filled from the service logo.
                    String   logoUrl		= inputChannel.bannerLogoUrl;

                    String 	 genre;
                    try
                    {
                        String genreCRID="";
                        // Only a Genre whose type attribute is "main" is looked up; any other
                        // Genre, or no Genre at all, gives an empty genre.
                        if(gElement != null && "main".equals(this.xmlUtil.getAttribute(gElement, "type")))
                        {
                            genreCRID = this.xmlUtil.getAttribute(gElement, "href");
                        }
                        else
                        {
                            genreCRID="";
                        }

                        if(genreCRID == null || genreCRID == "")
                        {
                            genre = "";
                        }
                        else
                        {
                            // An href that is missing from GenreMap.genres gives null rather than
                            // "", because HashMap.get returns null for an absent key.
                            genre = (String) ((HashMap) GenreMap.genres).get(genreCRID);
                        }

                    }
                    catch(Exception e)
                    {
                        genre = "";
                    }
                    String r;
                    String rating = null;
                    // rating stays null when ParentalGuidance or its mpeg7:ParentalRating child is
                    // absent, and the RatingMap lookup below is still made with that null.
                    if ( pihElement != null ) {
                        Element prhElement = this.xmlUtil.findElement(pihElement, "mpeg7:ParentalRating");
                        if ( prhElement != null ) {
                            rating = this.xmlUtil.getAttribute(prhElement, "href");
                        }
                    }
                    r = extractFVCRating(rating);

                    // Slots 0 and 1 of titles are the main and secondary titles. Of the three
                    // synopses, only the medium one in slot 1 is stored on the Content.
                    String s_mrss 	= titles[0];
                    String t_mrss 	= titles[1];
                    String r_mrss 	= synopses[0];
                    String s_mrss_2 = synopses[1];
                    String s_mrss_3 = synopses[2];

                    Content content 	= new Content();
                    content.title  	= s_mrss;
                    content.secondaryTitle  	= t_mrss;
                    content.crid  	= crid;
                    content.synopsis  		= s_mrss_2;
                    content.genre  		= genre;
                    content.imageUrl = imageUrl;
                    content.rating 			= r;
                    // serviceId comes from inputChannel.identifier, which parseServiceInformation
                    // leaves untouched.
                    content.serviceId = inputChannel.identifier;
                    content.onDemand 			= false;
                    content.subtitleType          		= "";
                    content.audioType        		= "";
                    content.signType         		= "";
                    content.duration         		= "";
                    content.broadcast		= false;
                    content.scheduled	= false;
                    content.channelIconUrl	= logoUrl;
                    content.source = 3;
                    inputContents.add(content);
                }
            }
            else
            {
                this.logger.log(Log.DEBUG, String.format("done! , Error, message:%s", "ERROR: ProgramInformationNodeList is null or empty"));
            }
        }
        catch(Exception e)
        {
            this.logger.log(Log.DEBUG, String.format("done! , Error, message:%s", e.getMessage()));
        }
    }

    /**
     * Fills on-demand details into entries that parseProgramInformation already created, matching
     * each OnDemandProgram's Program crid through findContentByCrid; it never adds entries. Two
     * OnDemandProgram elements with the same crid update the same entry, so the later one's values
     * win. A missing table or an empty OnDemandProgram list is only logged, and an exception ends
     * the loop but keeps the updates already made.
     */
    public void parseProgramLocation(Element pdElement , List<Content> inputContents)
    {
        final String PL  	= "ProgramLocationTable";
        final String ODP 	= "OnDemandProgram";
        final String P 		= "Program";

        final String SIGN 	= "SL";
        final String SUB 	= "SUB";
        final String CAPTION_LANG = "CaptionLanguage";
        final String SIGN_LANG    = "SignLanguage";
        try
        {
            this.logger.log(Log.DEBUG, "Starting the method");
            this.logger.log(Log.DEBUG, String.format("inputContents size is:%s", inputContents.size()));
            Element plElement = this.xmlUtil.findElement(pdElement, PL);
            if(plElement != null)
            {
                NodeList odpNodeList = this.xmlUtil.findElements(plElement, ODP);
                if(odpNodeList != null && odpNodeList.getLength() != 0)
                {
                    for(int i=0;i<odpNodeList.getLength();i++)
                    {
                        Element odpElement 	= (Element) odpNodeList.item(i);
                        Element pElement  	= this.xmlUtil.findElement(odpElement, P);
                        String crid	 		= this.xmlUtil.getAttribute(pElement, "crid");
                        Content content 	= findContentByCrid(inputContents, crid);

                        if(content != null)
                        {
                            Element prElement 	= this.xmlUtil.findElement(odpElement, "ProgramURL");

                            String prContentType 	= this.xmlUtil.getAttribute(prElement, "contentType");
                            // The ProgramURL text is used only when its contentType is
                            // application/vnd.dvb.ait+xml; any other contentType leaves purl as
                            // "".
                            String purl 	= "application/vnd.dvb.ait+xml".equals(prContentType) ? ((String) this.xmlUtil.getElementText(prElement)) : "";

                            Element arElement 	= this.xmlUtil.findElement(odpElement, "AuxiliaryURL");
                            String arContentType 	= this.xmlUtil.getAttribute(arElement, "contentType");
                            // This auxiliaryUrl is the value parseContents validates. An
                            // AuxiliaryURL with another contentType becomes "", which is then
                            // checked like any other value.
                            String aurl 			= "application/vnd.dvb.ait+xml".equals(arContentType) ? ((String) this.xmlUtil.getElementText(arElement)) : "";

                            String signType = "";
                            String subtitleType = "";
                            // recordable never changes in this method, so every matched entry gets
                            // onDemand set to true.
                            boolean recordable = true;

                            Element instanceDescriptionElement = this.xmlUtil.findElement(odpElement, "InstanceDescription");

                            if ( instanceDescriptionElement != null ) {

                                if (this.xmlUtil.findElement(instanceDescriptionElement,CAPTION_LANG) != null ) {
                                    subtitleType = SUB;
                                }

                                if (this.xmlUtil.findElement(instanceDescriptionElement,SIGN_LANG) != null ) {
                                    signType = SIGN;
                                }
                            }

                            String audioType = getAudioType(instanceDescriptionElement);

                            // duration and availabilityEnd stay null, not "", when their elements
                            // are absent. That overwrites the "" duration parseProgramInformation
                            // set.
                            String duration = null;
                            if(odpElement != null) {
                                Element durationElement = this.xmlUtil.findElement(odpElement, "PublishedDuration");
                                if(durationElement != null) {
                                    duration = this.xmlUtil.getElementText(durationElement);
                                }
                            }

                            String availabilityEnd = null;
                            if(odpElement != null) {
                                Element endAvailabilityElement = this.xmlUtil.findElement(odpElement, "EndOfAvailability");
                                if(endAvailabilityElement != null) {
                                    availabilityEnd = this.xmlUtil.getElementText(endAvailabilityElement);
                                }
                            }


                            content.onDemand 			= recordable;
                            content.subtitleType = subtitleType;
                            content.audioType = audioType;
                            content.signType  = signType;
                            content.duration  = duration;
                            content.availabilityEnd  = availabilityEnd;
                            content.programUrl   			= purl;
                            content.auxiliaryUrl    		= aurl;
                        }
                        else
                        {
                            this.logger.log(Log.DEBUG, String.format("done! , Else, message:%s", "ERROR: No Program Information has found for corresponding CRID"));
                            // An OnDemandProgram whose crid has no ProgramInformation is skipped;
                            // later on-demand entries are still filled.
                            continue;
                        }
                    }
                }
                else
                {
                    this.logger.log(Log.DEBUG, String.format("done! , Else, message:%s", "ERROR: OnDemandProgramNodeList is null or empty"));
                }
            }
            else
            {
                this.logger.log(Log.DEBUG, String.format("done! , Else, message:%s", "ERROR: ProgramLocationTableElement is null"));
            }
        }
        catch(Exception e)
        {
            this.logger.log(Log.DEBUG, String.format("done! , Exception, message:%s", e.getMessage()));
        }
    }

    // Maps a parental rating href to its rating value; "" when unknown.
    private String extractFVCRating(String original) {
        String result = "";

        try {
            // ratingHrefs and ratingValues are read as parallel arrays: the href's position picks
            // the value, so an href at position 2 returns ratingValues[2]. An unknown href gives
            // index -1, the array access throws, and the catch returns "".
            int index = Arrays.asList(RatingMap.ratingHrefs).indexOf(original);
            result = RatingMap.ratingValues[index];
        }
        catch (Exception e) {
            result = "";
        }

        return result;
    }

}
