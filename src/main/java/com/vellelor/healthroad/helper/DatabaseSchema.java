/*
 * Holds the table and column names of six tables as public static strings, so other code can build
 * queries from one spelling of each name. Column strings such as col_id, col_title and
 * col_is_online recur across tables, so a column name is unique only together with its table name.
 * The class has no behavior; every member is a plain field.
 */
package com.vellelor.healthroad.helper;

public class DatabaseSchema {

    /**
     * Message table: a local col_id beside col_id_online, text columns for title, news title and
     * content, an image column, a date, and col_is_seen and col_is_online columns.
     */
    public static String messageTable = "tb_message";
    public static String messageId = "col_id";
    public static String messageIdOnline = "col_id_online";
    public static String messageTitle = "col_title";
    public static String messageNewsTitle = "col_news_title";
    public static String messageContent = "col_content";
    public static String messageImage = "col_image";
    public static String messageDate = "col_date";
    public static String messageIsSeen = "col_is_seen";
    public static String messageIsOnline = "col_is_online";

    /**
     * Uses the same strings as the message table, except that it has no col_news_title column.
     */
    public static String eventTable = "tb_event";
    public static String eventId = "col_id";
    public static String eventIdOnline = "col_id_online";
    public static String eventTitle = "col_title";
    public static String eventContent = "col_content";
    public static String eventImage = "col_image";
    public static String eventDate = "col_date";
    public static String eventIsSeen = "col_is_seen";
    public static String eventIsOnline = "col_is_online";

    /**
     * Repeats every message-table column and adds col_type and col_phone_number.
     */
    public static String userPropertyTable = "tb_user_property";
    public static String userPropertyId = "col_id";
    public static String userPropertyIdOnline = "col_id_online";
    public static String userPropertyTitle = "col_title";
    public static String userPropertyNewsTitle = "col_news_title";
    public static String userPropertyContent = "col_content";
    public static String userPropertyImage = "col_image";
    public static String userPropertyDate = "col_date";
    public static String userPropertyIsSeen = "col_is_seen";
    public static String userPropertyIsOnline = "col_is_online";
    public static String userPropertyType = "col_type";
    public static String userPropertyPhoneNumber = "col_phone_number";

    /**
     * Each walk row has col_id, col_id_online and col_uuid, start and finish dates and geo
     * columns, distance, gained bonus, an update date and a text file name column.
     */
    public static String walkingHistoryTable = "tb_walking_history";
    public static String walkingHistoryId = "col_id";
    public static String walkingHistoryIdOnline = "col_id_online";
    public static String walkingHistoryPhoneNumber = "col_phone_number";
    public static String walkingHistoryStartDate = "col_start_date";
    public static String walkingHistoryFinishDate = "col_finish_date";
    public static String walkingHistoryDistance = "col_distance";
    public static String walkingHistoryGainedBonus = "col_gained_bonus";
    public static String walkingHistoryUpdateDate = "col_update_date";
    public static String walkingHistoryStartGeo = "col_start_geo";
    public static String walkingHistoryFinishGeo = "col_finish_geo";
    public static String walkingHistoryIsOnline = "col_is_online";
    public static String walkingHistoryTextFileName = "col_text_file_name";
    public static String walkingHistoryUuid = "col_uuid";

    /**
     * Unlike the tables above, this table has col_id but no col_id_online. Its col_phone_number
     * string is shared with the user property, walking history and contact tables.
     */
    public static String userTable = "tb_user";
    public static String userId = "col_id";
    public static String userPhoneNumber = "col_phone_number";
    public static String userTotalDistance = "col_total_distance";
    public static String userBonus = "col_bonus";
    public static String userRegisterGeo = "col_register_geo";
    public static String userAddingDate = "col_adding_date";
    public static String userName = "col_name";
    public static String userBirthDate = "col_birth_date";
    public static String userGender = "col_gender";
    public static String userNationalCode = "col_national_code";
    public static String userAddress = "col_address";
    public static String userProvinceId = "col_province_id";
    public static String userCityId = "col_city_id";
    public static String userPostalCode = "col_postal_code";
    public static String userEducationType = "col_education_type";
    public static String userRegisterCompleteDate = "col_register_complete_date";
    public static String userUpdateDate = "col_update_date";
    public static String userWeight = "col_weight";
    public static String userHeight = "col_height";
    public static String userLastName = "col_last_name";
    public static String userFatherName = "col_father_name";
    public static String userPassword = "col_password";
    public static String userMd5 = "col_md5";
    public static String userUrl = "col_url";

    /**
     * col_contact_id is a column separate from col_id. The pinned column is stored under the name
     * col_is_pined, so code should go through contactIsPinned rather than retype the string.
     */
    public static String contactTable = "tb_contact";
    public static String contactId = "col_id";
    public static String contactPhoneNumber = "col_phone_number";
    public static String contactName = "col_name";
    public static String contactContactId = "col_contact_id";
    public static String contactIsMember = "col_is_member";
    public static String contactDistance = "col_distance";
    public static String contactIsPinned = "col_is_pined";

}
