/*
 * Builds the profile block map used by the app: loadBlocks asks the API client for registration
 * info, parses its "blocks" array into FieldGroup objects, then merges in blocks from a
 * language-specific asset file and stores the result as the shared static cache. fillBlock turns
 * each block's "entities" into typed ProfileField objects by matching the entity type against
 * FieldType, and parseOptions builds the option arrays for choice fields. The cache is replaced
 * only at the end of a load that raised no JSON errors.
 */
package ru.zendavex.data.blocks;

import com.gamemeet.datingapp.best.date.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;

/**
 * Репозиторий для блоков анкеты. Собирает блоки из ответа API
 * и из локальных данных. См. {@link #loadBlocks()}.
 */
public class BlockRepository {

    private static final String TAG = "k";

    /**
     * Insertion order is kept, so server blocks come first in API order and blocks found only in
     * the local asset follow them.
     */
    private static Map<String, FieldGroup> blocksCache = new LinkedHashMap<String, FieldGroup>();

    /** Не дает создавать объекты этого класса.*/
    private BlockRepository() {
    }

    /**
     * Все доступные блоки.
     * @return Карта в формате <id блока, блок> или пустая
     * карта если информации <tt>нет</tt>.
     */
    public static Map<String, FieldGroup> getBlocksCache() {
        // The live map is returned, and loadBlocks assigns a new map rather than clearing this
        // one, so a reference taken earlier keeps the old blocks.
        return blocksCache;
    }

    /**
     * Обновляет блоки. Заполняет значения {@link #blocksCache}.
     * @return Ответ сервера с данными о блоках или ответ с ошибкой при
     * ошибке разбора json.
     */
    public static synchronized ApiResponse loadBlocks() {
        // Built separately so that a JSON error partway through leaves the current cache
        // untouched.
        Map<String, FieldGroup> updated_blocks = new LinkedHashMap<String, FieldGroup>();
        ApiResponse res = LPApplication.getInstance().getApiClient().requestRegistrationInfo();
        JSONObject jo;

        try {
            // если ответ успешный, разбираем блоки из него
            if (res.success) {
                jo = res.json;
                JSONArray blocks_jarr = jo.optJSONArray("blocks");
                if (blocks_jarr != null) {
                    for (int i = 0; i < blocks_jarr.length(); i++) {
                        JSONObject block_json = blocks_jarr.getJSONObject(i);
                        if (block_json == null) continue;
                        fillBlock(updated_blocks, block_json, new FieldGroup(block_json.optString("name")));
                    }
                }
            }

            // затем дополняем блоки локальными данными для текущего языка
            String lang = Arrays.asList(LPApplication.supportedLanguages).contains(LPApplication.locale.getLanguage()) ? LPApplication.locale.getLanguage() : "en";
            // The language falls back to "en" when the device language is not among the supported
            // ones, so an unsupported "de" reads blocks_en.
            String t = LPApplication.getInstance().readAssetJson("blocks_" + lang);
            if (t == null) {
                // для этого языка ничего нет - берем русский
                t = LPApplication.getInstance().readAssetJson("blocks_ru");
            }

            jo = new JSONObject(t);
            JSONArray local_blocks_jarr = jo.optJSONArray("blocks");
            if (local_blocks_jarr != null) {
                for (int i = 0; i < local_blocks_jarr.length(); i++) {
                    JSONObject block_json = local_blocks_jarr.getJSONObject(i);
                    if (block_json == null) continue;
                    String block_name = block_json.optString("name");
                    // если блок уже есть в карте, то не надо создавать новый.
                    FieldGroup newBlock = updated_blocks.containsKey(block_name) ? updated_blocks.get(block_name) : new FieldGroup(block_name);
                    // A server block with the same name is reused, so the asset's entities are
                    // appended to its fields, and its texts are overwritten by the asset's values,
                    // with empty strings where the asset lacks them.
                    fillBlock(updated_blocks, block_json, newBlock);
                }
            }
            // Reached only when both passes parsed; a failed server response still yields a cache
            // built from the asset alone, while res keeps reporting that failure.
            blocksCache = updated_blocks;

        } catch (JSONException ex) {
            ex.printStackTrace();
            // The error response keeps the request url but replaces whatever the server returned,
            // even a successful response, when parsing failed.
            res = new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_unknown), res.url);
        }

        return res;

    }

    /**
     * Парсит блок из json в объект {@link FieldGroup}
     * @param updated_blocks Карта, в которую кладется заполненный блок.
     * @param block_json Json блока.
     * @param block Блок для которого заполняются поля.
     */
    private static void fillBlock(Map<String, FieldGroup> updated_blocks, JSONObject block_json, FieldGroup block) throws JSONException {
        block.setIcon(block_json.optString("desc"));
        block.setSubtitle(block_json.optString("icon"));
        block.setTitle(block_json.optString("chapter"));

        JSONArray block_entities = block_json.optJSONArray("entities");

        // Returns before the put below, so a new block without entities is not added, while an
        // existing block keeps its earlier fields.
        if (block_entities == null) return;

        for (int j = 0; j < block_entities.length(); j++) {

            JSONObject very_entity_json = block_entities.getJSONObject(j);
            if (very_entity_json == null) continue;

            String key = very_entity_json.optString("key", "");
            String type = very_entity_json.optString("type", "");
            String desc = very_entity_json.optString("desc", "");

            // These four keys are skipped and never become fields.
            if ("m_purp".equals(key) || "slang".equals(key) || "flang".equals(key) || "cohabit".equals(key)) continue;

            // -1 marks a missing bound, and only IntField receives the bounds.
            int minValue = very_entity_json.optInt("min", -1);
            int maxValue = very_entity_json.optInt("max", -1);
            // Yields null, not an empty string, when the entity has no format.
            String validator = very_entity_json.optString("format", null);
            // Fields in the meet and self blocks get an empty icon name; elsewhere a missing icon
            // defaults to "misc".
            String iconName = block.name.equals("meet") || block.name.equals("self") ? "" : very_entity_json.optString("icon", "misc");
            String dataclass = very_entity_json.optString("dataclass", "");

            /*
                Проставляем поля согласно типу этого поля.
             */
            ProfileField anonymous_field = null;
            if (FieldType.INT.matches(type)) {
                anonymous_field = new IntField(block.name, key, desc, iconName, validator, minValue, maxValue);

            } else if (FieldType.STRING.matches(type)) {
                anonymous_field = new StringField(block.name, key, desc, iconName, validator);

            } else if (FieldType.DATE.matches(type)) {
                anonymous_field = new DateField(block.name, key, desc, iconName, validator);

            } else if (FieldType.OPTION_SINGLE.matches(type)) {
                anonymous_field = new SingleOptionField(block.name, key, desc, iconName, validator);
                final SingleOptionField singleField = (SingleOptionField) anonymous_field;
                // getJSONArray throws when "fields" is absent, which aborts the whole load through
                // the catch in loadBlocks.
                FieldOption[] iidd_Options = parseOptions(very_entity_json.getJSONArray("fields"));
                singleField.setOptions(iidd_Options);
                singleField.setOtherEnabled(very_entity_json.optInt("other"));

            } else if (FieldType.OPTION_SINGLE_GENDER.matches(type)) {
                anonymous_field = new GenderOptionField(block.name, key, desc, iconName, validator);
                final GenderOptionField multiOptionField = (GenderOptionField) anonymous_field;
                // Gendered fields hold separate option lists from "fields_m" and "fields_w", and
                // both must be present.
                FieldOption[] male_form = parseOptions(very_entity_json.getJSONArray("fields_m"));
                FieldOption[] female_form = parseOptions(very_entity_json.getJSONArray("fields_w"));
                multiOptionField.setMaleOptions(male_form);
                multiOptionField.setFemaleOptions(female_form);
                multiOptionField.setOtherEnabled(very_entity_json.optInt("other"));

            } else if (FieldType.OPTION_MULTI.matches(type)) {
                anonymous_field = new MultiOptionField(block.name, key, desc, iconName, validator);
                final MultiOptionField multiOptionField = (MultiOptionField) anonymous_field;
                FieldOption[] iidd_Options = parseOptions(very_entity_json.getJSONArray("fields"));
                multiOptionField.setOptions(iidd_Options);
                multiOptionField.setOtherEnabled(very_entity_json.optInt("other"));
            }

            block.addField(anonymous_field);

        }

        // A put under an existing name keeps that block's place in the LinkedHashMap order.
        updated_blocks.put(block.name, block);

    }

    /**
     * Возвращает опции для поля.
     */
    private static FieldOption[] parseOptions(JSONArray jarr) throws JSONException {
        int length = jarr.length();
        FieldOption[] options = new FieldOption[length];
        for (int i = 0; i < length; i++) {
            JSONObject jo = jarr.getJSONObject(i);
            // A missing "value" throws, while a missing "text" falls back to the localized not-set
            // string.
            FieldOption option = new FieldOption(jo.getString("value"), jo.optString("text", LPApplication.getInstance().getString(R.string.str_not_set_value)));
            options[i] = option;
        }
        return options;
    }


}
