// The dictionary files /dict0.bin, /dict1.bin ... that GameScreen.loadDictionary reads into WordGrid.dictionary.
// tools/MakeData.java writes the files and prints the sizes to put here.
public interface DictionaryConfig {
    int fileCount = 1;
    int[] fileSizes = {81859};
}
