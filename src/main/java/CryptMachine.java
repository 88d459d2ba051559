public class CryptMachine {
    //counts created machines
    private static int nOfMachines = 0;
    public int actualMachine = nOfMachines;
    
    private int i_c,j_c;
    private int S[];
    private byte key[];
    
    public CryptMachine(byte kk[]){
        nOfMachines++;
        
        
        key = new byte[kk.length];
        S = new int[256];
        int ii;
        //copy the key
        for (ii=0;ii<kk.length;ii++){
            key[ii]=kk[ii];
        }
        
        //init of the S-block
        for (ii=0;ii<256;ii++){
            S[ii]=ii;
        }
        int ikey;
        int jj=0;
        for (ii=0;ii<256;ii++){
            ikey = ii % key.length;
            int k;
            jj = (jj + S[ii] + (key[ikey] & 0xFF)) % 256;
            k = S[ii];
            S[ii] = S[jj];
            S[jj] = k;
        }
        
        i_c=0;j_c=0;
    }
    public void initDecrypt(){
        //the decryption is identical with the encryption
        initCrypt();
    }
    public void initCrypt(){
        
        int ii;
        
        //init of the S-block
        for (ii=0;ii<256;ii++){
            S[ii]=ii;
        }
        int ikey;
        int jj=0;
        for (ii=0;ii<256;ii++){
            ikey = ii % key.length;
            int k;
            jj = (jj + S[ii] + (key[ikey] & 0xFF)) % 256;
            k = S[ii];
            S[ii] = S[jj];
            S[jj] = k;
        }
        
        i_c=0;j_c=0;
    }
    
    public int crypt1byte(int x){//value to be encrypted or decrypted
        
        int iaux;
        iaux = i_c +1;
        i_c = iaux % 256;
        iaux = j_c + S[i_c];
        j_c = iaux % 256;
        
        //swap i_c, j_c
        int c = S[i_c];
        S[i_c] = S[j_c];
        S[j_c] = c;
        iaux = S[i_c] + S[j_c];
        iaux = iaux % 256;
        return x ^ S[iaux];
    }
    public int decrypt1byte(int x){
        //decrypting function identic to the crypting one!!!
        return crypt1byte(x);
    }
    
    public void cryptEntireDataSet(int dat[], int ifrom, int ito){
        
        initCrypt();
        for (int i=ifrom;i<=ito;i++){
            dat[i] = crypt1byte(dat[i]);
        }
    }
    
    public void cryptEntireDataSet(byte dat[], int ifrom, int ito){
        
        initCrypt();
        for (int i=ifrom;i<=ito;i++){
            int b = crypt1byte(dat[i]);
            dat[i] = (byte)b;
        }
    }
    
    public void decryptEntireDataSet(int dat[], int ifrom, int ito){
        //decrypting function (encrypting function) already contains init function
        cryptEntireDataSet(dat, ifrom, ito);
    }
        
    public void decryptEntireDataSet(byte dat[], int ifrom, int ito){
        //decrypting function (encrypting function) already contains init function
        cryptEntireDataSet(dat, ifrom, ito);
    }

    
}
